/*
 * Compose UI that lists the MCP servers the user has configured and offers cards for server
 * templates that have no configuration yet. McpServers renders one card per UserMcpServer, showing
 * a header with controls, the stored configuration and the state of each host link.
 * AvailableMcpServers keeps only templates whose serverId has no UserMcpServer and renders an
 * expandable card for each. When expanded, a card shows either a remote card (auth token input
 * plus a LoginRequest-driven login flow) or a stdio card that collects arguments per parameter.
 * Writes go through changeDatabase blocks, while entities are read directly during composition.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.feature.mcp.config.LoginRequest
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplate
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplateData
import com.jetbrains.toolbox.feature.mcp.config.UserMcpConfigArgument
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServerConfig
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServers
import com.jetbrains.toolbox.feature.mcp.dxt.DxtUserConfigParameter
import com.jetbrains.toolbox.feature.mcp.dxt.DxtUserConfigParameterType
import com.jetbrains.toolbox.feature.mcp.host.McpHostServerLink
import com.jetbrains.toolbox.feature.mcp.server.McpServer
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.platform.ui.images.uiImage
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.form.PathInput
import org.jetbrains.crystal.animations.animatedBorder

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Checkbox
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.IslandCornerRadius as islandCornerRadius
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.Toggle
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Renders the heading, then one McpServer card for each entry UserMcpServer.all() returns, in the
 * order it returns them.
 */
@Composable
fun McpServers() {
    Text(text = "MCP Servers")
    for (userServer in UserMcpServer.all()) {
        McpServer(userServer)
    }
}

@Composable
private fun McpServer(userServer: UserMcpServer) {
    // The card has three parts: a header row (image, delete, id, title, active toggle), the stored
    // user config, and a status line for each host link.
    Island(
        modifier = Modifier.border(1.dp, Color.Black)
    ) {
        VerticalZebra(1.unit) {
            Row(verticalAlignment = Alignment.Top) {
                // When no template matches the serverId, the lookup is null and McpServerImage
                // falls back to the generic tinted logo.
                val template = McpServerTemplate.findByServerId(userServer.serverId)
                McpServerImage(template?.data)
                Row(
                    Modifier.alignByBaseline(),
                    horizontalArrangement = Arrangement.spacedBy(1.unit),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Deletion runs inside changeDatabase, so delete resolves against that block's
                    // receiver and removes the server entity in a database change.
                    IconButton(
                        icon = GenericImageKeys.delete, onClick = changeDatabase {
                            delete(userServer)
                        }
                    )
                    Text(userServer.serverId, fontFamily = FontFamily.Monospace)
                    // A null title is shown as italic "Untitled" so the row still has a label.
                    userServer.title?.let { Text(it) } ?: run {
                        Text("Untitled", fontStyle = FontStyle.Italic)
                    }
                    // The toggle's new value `it` is written through setActive, with the
                    // changeDatabase receiver `this` passed as the context.
                    Toggle(userServer.isActive, changeDatabase {
                        userServer.setActive(this, it)
                    })
                }
            }
            Column {
                Text("User Config")
                // Remote configs show only the auth token id. Stdio configs list each argument
                // name with all of its values stacked vertically.
                when (val cfg = userServer.serverConfig) {
                    is UserMcpServerConfig.Remote -> {
                        HorizontalZebra(1.unit) {
                            Text("Auth token ID")
                            Text(cfg.authTokenId.toString(), fontFamily = FontFamily.Monospace)
                        }
                    }
                    is UserMcpServerConfig.Stdio -> {
                        for ((name, argument) in cfg.arguments) {
                            HorizontalZebra(1.unit) {
                                Text("${name} = ", fontFamily = FontFamily.Monospace)
                                VerticalZebra(1.unit, modifier = Modifier.padding(start = 1.unit)) {
                                    for (arg in argument) {
                                        // A ProjectPath argument is shown as a literal placeholder
                                        // followed by its suffix. For example, suffix "/src"
                                        // renders as "<project_path>/src". A Value argument
                                        // renders its raw value.
                                        Text(text = when (arg) {
                                            is UserMcpConfigArgument.ProjectPath -> "<project_path>${arg.suffix}"
                                            is UserMcpConfigArgument.Value -> arg.value
                                        }, fontFamily = FontFamily.Monospace)
                                    }
                                }
                            }
                        }
                    }
                }
                Column() {
                    val connections = McpHostServerLink.hostServerLinks(userServer)
                    // An empty link list means no host uses this server, so a single
                    // "Disconnected" line replaces the per-host rows.
                    if (connections.isEmpty()) {
                        Text("Disconnected")
                    } else {
                        for (hsl in connections) {
                            HorizontalZebra(1.unit) {
                                // Status precedence: the client connection state if one exists,
                                // otherwise the link error as "Configuration: …", otherwise
                                // "Configuring...".
                                hsl.clientConnection?.let {
                                    Text("Connection: ${it.connectionState}")
                                } ?: run {
                                    hsl.error?.let {
                                        Text("Configuration: $it")
                                    } ?: run {
                                        Text("Configuring...")
                                    }
                                }
                                hsl.host.projectId?.let {
                                    Text(it)
                                }
                                // McpServer.server may return null for a host. In that case
                                // neither the client version nor the proxy marker is shown.
                                val downloadedSvr = McpServer.server(hsl.host)
                                if (downloadedSvr != null) {
                                    downloadedSvr.server.clientVersion?.let {
                                        Text("${it.name} ${it.version}")
                                    }
                                    if (downloadedSvr.isStdioProxy) {
                                        Text("(proxy)")
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * A template drops out of this list once UserMcpServer.forServerId returns a server for its id, so
 * each serverId is offered only while unconfigured.
 */
@Composable
fun AvailableMcpServers(
    userMcpServers: UserMcpServers,
) {
    Text(text = "Available MCP Servers")
    val allTemplates = McpServerTemplate.all()
    val notYetConfiguredServers =
        allTemplates.filter { UserMcpServer.forServerId(it.data.serverId) == null }
    for (svr in notYetConfiguredServers) {
        AvailableMcpServerCard(userMcpServers, svr.data)
    }
}

@Composable
private fun AvailableMcpServerCard(userMcpServers: UserMcpServers, templateData: McpServerTemplateData) {
    // Each card starts collapsed, and a click anywhere on the card flips `expanded`. The state is
    // remembered per composition slot.
    var expanded by remember { mutableStateOf(false) }
    VerticalZebra(
        1.unit,
        modifier = Modifier.cursor(PointerIcon.Hand).clickable { expanded = !expanded }
            .fillMaxWidth().padding(1.unit, 1.unit),
    ) {
        HorizontalZebra(1.unit) {
            McpServerImage(templateData)
            Text(templateData.serverId, fontFamily = FontFamily.Monospace)
            templateData.title?.let { Text(it) }
        }
        if (expanded) {
            templateData.description?.let { Text(it) }
            templateData.homepage?.let {
                Link(text = "Homepage", href = it)
            }
            when (templateData) {
                is McpServerTemplateData.Remote -> {
                    // For remote templates the card's token (null when blank) is passed to
                    // addRemoteServer, with null as the first argument.
                    AvailableRemoteMcpServerCard(templateData) {
                        userMcpServers.addRemoteServer(null, templateData, it)
                    }
                }
                is McpServerTemplateData.Stdio -> {
                    // For stdio templates a new UserMcpServer is created in a database change,
                    // using the template's serverId and title and the config the card built.
                    AvailableStdioMcpServerCard(templateData, changeDatabase { config ->
                        UserMcpServer.new(
                            templateData.serverId,
                            templateData.title,
                            config
                        )
                    })
                }
            }
        }
    }
}

@Composable
private fun AvailableStdioMcpServerCard(server: McpServerTemplateData.Stdio, onAdd: (UserMcpServerConfig.Stdio)->Unit) {
    // Seeded once from each parameter's default values wrapped as Value arguments. Each parameter
    // gets its own SnapshotStateList so that UserConfigParameter's edits trigger recomposition.
    // The remember call has no key, so later changes to `server` do not reseed it.
    val userArguments = remember {
        server.parameters.mapValues { argmap ->
            argmap.value.default.map { UserMcpConfigArgument.Value(it) }.toMutableStateList()
        }
    }
    Text("Config:")
    for ((parameterName, parameter) in server.parameters) {
        // The lookup uses the same keys the map was built from; `continue` only skips a parameter
        // that has no state list.
        val argumentList = userArguments[parameterName] ?: continue
        HorizontalZebra(1.unit) {
            Text(parameterName, fontFamily = FontFamily.Monospace)
            UserConfigParameter(parameter, argumentList)
        }
    }
    IconButton(
        icon = GenericImageKeys.add,
        onClick = {
            onAdd(UserMcpServerConfig.Stdio(
                arguments = userArguments.mapValues {
                    // toList copies each state list into a plain List, so the saved config does
                    // not keep references to the live, editable UI state.
                    it.value.toList()
                }
            ))
        }
    )
}

@Composable
private fun UserConfigParameter(parameter: DxtUserConfigParameter, argumentState: SnapshotStateList<UserMcpConfigArgument>) {
    val i18n = LocalI18n.current
    if (parameter.multiple) {
        // Multiple values are not handled separately; only the first argument is edited.
    }
    // Only the first argument seeds the editor; when the list is empty this is null.
    val argument = argumentState.firstOrNull()
    when (parameter.type) {
        DxtUserConfigParameterType.FILE,
        DxtUserConfigParameterType.BOOLEAN,
        DxtUserConfigParameterType.NUMBER,
        DxtUserConfigParameterType.STRING,
            -> TODO(parameter.type.toString())
        DxtUserConfigParameterType.DIRECTORY -> {
            // The initial UI state comes from that first argument. A ProjectPath starts with the
            // checkbox ticked, a Value pre-fills the path text, and anything else (including null)
            // gives an empty path.
            var useProjectPath by remember { mutableStateOf(argument is UserMcpConfigArgument.ProjectPath) }
            var inputPath by remember { mutableStateOf((argument as? UserMcpConfigArgument.Value)?.value ?: "") }
            VerticalZebra(1.unit) {
                // Ticking the box replaces the whole list with a single ProjectPath that has an
                // empty suffix. Unticking leaves the list untouched; it changes again only on the
                // next path edit.
                Checkbox(text = "Use project path", value = useProjectPath, onChange = {
                    useProjectPath = it
                    if (useProjectPath) {
                        argumentState.clear()
                        argumentState.add(UserMcpConfigArgument.ProjectPath(""))
                    }
                })
                // The input is disabled while the project path is in use. Each edit made otherwise
                // replaces the list with exactly one Value holding the typed text. The lambda
                // hands the text back unchanged.
                PathInput(
                    value = inputPath,
                    onValue = {
                        inputPath = it
                        if (!useProjectPath) {
                            argumentState.clear()
                            argumentState.add(UserMcpConfigArgument.Value(it))
                        }
                        it
                    },
                    enabled = !useProjectPath,
                    label = parameter.title,
                    hintText = parameter.description,
                    placeholderText = i18n.tr("Select…"),
                )
            }
        }
    }
}

/**
 * Renders the remote template's URL, a token field, an add button and login controls, all gated by
 * whether a LoginRequest exists for this serverId.
 */
@Composable
private fun AvailableRemoteMcpServerCard(server: McpServerTemplateData.Remote, onAdd: (String?)->Unit) {
    Text(server.url)
    // A null result means no login request is pending or failed. The token input and the add
    // button are enabled only in that case.
    val currentRequest = LoginRequest.currentLoginRequest(server.serverId)
    var token by remember { mutableStateOf(TextFieldValue("")) }
    Input(
        value = token,
        onValue = { token = it },
        enabled = currentRequest == null,
        label = "Auth token",
    )
    server.patUrl?.let {
        Link(
            text = "Generate personal access token",
            href = it,
        )
    }
    IconButton(
        icon = GenericImageKeys.add,
        onClick = {
            onAdd(if (token.text.isBlank()) null else token.text)
        },
        enabled = currentRequest == null,
    )
    // There are three states. With no request, Login creates one. With a request that is not in
    // error, Cancel deletes it. With an errored request, Retry deletes it and creates a new one
    // within the same database change.
    if (currentRequest == null) {
        Button(
            text = "Login",
            action = changeDatabase {
                LoginRequest.new(this, null, server)
            }
        )
    } else if (!currentRequest.isError) {
        // Login in progress
        Button(text = "Cancel login", modifier = Modifier.animatedBorder(islandCornerRadius), action = changeDatabase {
            delete(currentRequest)
        })

    } else {
        Button(text = "Error logging in. Retry?", action = changeDatabase {
            delete(currentRequest)
            LoginRequest.new(this, null, server)
        })
    }
}

/**
 * Both branches draw a 5-unit square. A missing template or image falls back to the MCP logo
 * tinted with the palette's primary text color, and a template image is drawn untinted.
 */
@Composable
private fun McpServerImage(templateData: McpServerTemplateData?) {
    val img = templateData?.image
    if (img == null) {
        Image(
            modifier = Modifier.size(5.unit),
            image = Statics.MCP_LOGO,
            colorFilter = ColorFilter.tint(CrystalPalette.General.primaryText.current),
        )
    } else {
        Image(
            modifier = Modifier.size(5.unit),
            image = img.uiImage,
        )
    }
}
