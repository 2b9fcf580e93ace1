/*
 * Compose cards for MCP server templates and for servers the user has added: short cards for
 * lists, and full cards for detail pages. Every short card is drawn by the private ShortCard
 * frame, which makes the whole row clickable and leaves a slot for the card's own actions. Full
 * cards stack Island sections: a header, then the configuration or connections. Edits such as
 * switching a server on or creating one from a template are passed as lambdas wrapped in
 * changeDatabase. Connection status comes from McpHostServerLink.hostServerLinks(server);
 * connectionsState folds it into one summary, and StatesPanel and ConnectionsSection show badges
 * per client state.
 */
package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.feature.mcp.client.McpClientConnection
import com.jetbrains.toolbox.feature.mcp.client.McpClientConnectionState
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplate
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplateConfig
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplateInfo
import com.jetbrains.toolbox.feature.mcp.config.RemoteServerAuthRequest
import com.jetbrains.toolbox.feature.mcp.config.RemoteServerRequestedAuth
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import androidx.compose.foundation.layout.width
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.feature.mcp.client.McpRemoteServerTransport
import com.jetbrains.toolbox.feature.mcp.config.UserMcpConfigArgument
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServerConfig
import com.jetbrains.toolbox.feature.mcp.dxt.DxtServerId
import com.jetbrains.toolbox.feature.mcp.host.McpHostServerLink
import com.jetbrains.toolbox.feature.mcp.server.McpServerSession
import com.jetbrains.toolbox.feature.mcp.ui.ServerConnectionsState
import com.jetbrains.toolbox.feature.mcp.ui.Statics
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.ConnectionStatus
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.ui.components.layout.ItemMenu

import io.modelcontextprotocol.kotlin.sdk.Implementation

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.Toggle
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.body3

/**
 * Only ShortCard uses this size; the full-card headers size their icons at 32dp inline.
 */
private val IMAGE_SIZE = DpSize(30.dp, 30.dp)

@Composable
fun TemplateInfoShortCard(
    templateId: DxtServerId,
    templateInfo: McpServerTemplateInfo,
    onAdd: () -> Unit,
) {
    // The title falls back to the template id's string form, the description to an empty string
    // and the image to the default MCP image. Both the card click and the Add button call onAdd,
    // so a click anywhere on the card adds the template.
    ShortCard(
        title = templateInfo.title ?: templateId.toString(),
        description = templateInfo.description ?: "",
        image = templateInfo.image ?: Statics.MCP_DEFAULT_IMAGE,
        onClick = onAdd,
    ) {
        val i18n = LocalI18n.current
        Button(i18n.tr("Add"), onClick = onAdd)
    }
}

@Composable
fun HttpTemplateShortCard(
    templateId: DxtServerId,
    templateInfo: McpServerTemplateInfo,
    onAdd: () -> Unit,
    loginStatus: LoginRequestStatus,
    onLogin: () -> Unit,
    onCancel: () -> Unit,
) {
    val i18n = LocalI18n.current
    // The card click still calls onAdd, whatever the login status is.
    ShortCard(
        title = templateInfo.title ?: templateId.toString(),
        description = templateInfo.description ?: "",
        image = templateInfo.image ?: Statics.MCP_DEFAULT_IMAGE,
        onClick = onAdd,
    ) {
        HorizontalZebra(1.unit) {
            // With IN_PROGRESS the label reads "Logging in...", the button is disabled and a
            // Cancel Login button appears. With ERROR the login button stays enabled and an error
            // badge follows it. Any other status shows only the enabled "Login in Browser" button.
            val loginText = when (loginStatus) {
                LoginRequestStatus.IN_PROGRESS -> i18n.tr("Logging in...")
                else -> i18n.tr("Login in Browser")
            }
            Button(loginText, enabled = loginStatus != LoginRequestStatus.IN_PROGRESS, onClick = onLogin)
            if (loginStatus == LoginRequestStatus.IN_PROGRESS) {
                Button(i18n.tr("Cancel Login"), onClick = onCancel)
            }
            if (loginStatus == LoginRequestStatus.ERROR) {
                ErrorBadge(i18n.tr("Logging Error"))
            }
        }
    }
}

@Composable
fun StdioTemplateFullCard(
    templateId: DxtServerId,
    templateInfo: McpServerTemplateInfo,
    templateConfig: McpServerTemplateConfig.Stdio,
) {
    TemplateFullCard(templateId, templateInfo) {
        // The panel hands back a config, and the lambda builds the stdio user server from it with
        // this template id and null as the second argument.
        StdioTemplateEditingPanel(
            parameters = templateConfig.parameters,
            onCreate = changeDatabase { config ->
                UserMcpServer.newStdio(templateId, null, config)
            },
        )
    }
}

@Composable
fun HttpTemplateFullCard(
    templateId: DxtServerId,
    templateInfo: McpServerTemplateInfo,
    templateConfig: McpServerTemplateConfig.Remote,
) {
    TemplateFullCard(templateId, templateInfo) {
        // The built model adds the remote server from its template and queues its auth: the token
        // when one was typed, none otherwise.
        HttpTemplateEditingPanel(
            onCreate = changeDatabase { accessToken: String? ->
                val server = UserMcpServer.newRemote(templateId)
                RemoteServerAuthRequest.new(server, accessToken?.let { RemoteServerRequestedAuth.AccessToken(it) } ?: RemoteServerRequestedAuth.Unsecured)
            },
        )
    }
}

@Composable
fun TemplateFullCard(
    templateId: DxtServerId,
    templateInfo: McpServerTemplateInfo,
    content: @Composable () -> Unit,
) {
    // PaddingValues takes start, top, end and bottom here, so the island gets 24dp, 20dp, 34dp and
    // 16dp inside an outer padding of 8dp.
    VerticalZebra(1.5.unit, Modifier.padding(8.dp)) {
        Island(contentPadding = PaddingValues(24.dp, 20.dp, 34.dp, 16.dp)) {
            VerticalZebra(1.5.unit) {
                // Version and developer are not passed, so the trailing group of the header stays
                // empty for templates.
                TemplateFullCardHeader(
                    templateInfo.title ?: templateId.toString(),
                    templateInfo.description,
                    templateInfo.image ?: Statics.MCP_DEFAULT_IMAGE,
                )
                content()
            }
        }
    }
}

@Composable
fun ServerShortCard(
    server: UserMcpServer,
    templateInfo: McpServerTemplateInfo,
    onClick: () -> Unit,
    menu: List<MenuItem> = emptyList(),
) {
    val i18n = LocalI18n.current
    // The links are read again on every recomposition, so the badge follows whatever
    // hostServerLinks returns at that time.
    val connectionsState = connectionsState(server)
    ShortCard(
        title = server.title ?: templateInfo.title ?: "Unknown",
        description = templateInfo.description ?: "",
        image = templateInfo.image ?: Statics.MCP_DEFAULT_IMAGE,
        onClick = onClick,
    ) {
        HorizontalZebra(1.unit, alignment = Alignment.CenterVertically) {
            val isActive = server.isActive
            Toggle(
                checked = isActive,
                onCheckedChange = changeDatabase { enabled: Boolean ->
                    server.setActive(enabled)
                },
            )
            // The weighted spacer pushes the status badge and the menu to the trailing edge of the
            // row.
            Spacer(modifier = Modifier.weight(1f))
            // Connected shows a green badge with the number of links; Disconnected shows nothing.
            when (connectionsState) {
                is ServerConnectionsState.Connected -> {
                    ClientsBadge(connectionsState.count, McpClientConnectionState.Connected)
                }

                is ServerConnectionsState.Error -> ErrorBadge(i18n.tr("Error"))
                is ServerConnectionsState.Connecting -> ConnectingBadge(i18n.tr("Connecting"))
                is ServerConnectionsState.Disconnected -> Unit
            }
            // The menu appears only when items were given. Its expanded flag is remembered inside
            // this branch and starts closed.
            if (menu.isNotEmpty()) {
                val menuExpandedState = remember { mutableStateOf(false) }
                ItemMenu("", menu, contextExpandedState = menuExpandedState)
            }
        }
    }
}

@Composable
fun ServerFullCard(server: UserMcpServer, template: McpServerTemplate) {
    val templateInfo = template.info
    // The links are read once per composition and shared with the connections section below.
    val hostServerLinks = McpHostServerLink.hostServerLinks(server)
    VerticalZebra(1.unit) {
        Island {
            // Unlike the short card, the image is passed here without the default fallback,
            // because this header accepts a nullable Image.
            ServerFullCardHeader(
                server.title ?: templateInfo.title ?: "Unknown",
                templateInfo.description,
                templateInfo.image,
                server.isActive,
                changeDatabase { enabled: Boolean ->
                    server.setActive(enabled)
                },
            )
        }
        Island {
            ConnectionsSection(hostServerLinks)
        }
    }
}

@Composable
fun NotFoundCard() {
    Text("NotFoundCard is not implemented yet")
}

@Composable
private fun TemplateFullCardHeader(title: String, description: String?, icon: Image, version: String? = null, developer: String? = null) {
    HorizontalZebra(1.5.unit) {
        org.jetbrains.crystal.Image(icon, null, Modifier.size(32.dp, 32.dp))
        VerticalZebra(1.unit) {
            Text(title, style = MaterialTheme.typography.h2)
            if (description != null) {
                Text(
                    description,
                    style = MaterialTheme.typography.subtitle1,
                    color = CrystalPalette.General.secondaryText.current,
                )
            }
        }
        Spacer(modifier = Modifier.weight(1f))
        HorizontalZebra(2.unit) {
            if (version != null) {
                Text(
                    version,
                    style = MaterialTheme.typography.body3,
                    color = CrystalPalette.General.tertiaryText.current,
                )
            }
            if (developer != null) {
                Text(
                    developer,
                    style = MaterialTheme.typography.body3,
                    color = CrystalPalette.General.tertiaryText.current,
                )
            }
        }
    }
}

@Composable
private fun ServerFullCardHeader(
    title: String,
    description: String?,
    icon: Image?,
    isEnabled: Boolean,
    onToggle: (Boolean) -> Unit,
) {
    HorizontalZebra(3.unit, Modifier.padding(2.unit, 2.unit), alignment = Alignment.CenterVertically) {
        org.jetbrains.crystal.Image(icon, null, Modifier.size(32.dp, 32.dp))
        VerticalZebra(1.5.unit) {
            Text(title, style = MaterialTheme.typography.h2)
            if (description != null) {
                Text(
                    text = description,
                    style = MaterialTheme.typography.subtitle1,
                    color = CrystalPalette.General.secondaryText.current,
                )
            }
        }
        Spacer(modifier = Modifier.weight(1f))
        HorizontalZebra(1.unit) {
            val i18n = LocalI18n.current
            // The On/Off label follows the isEnabled argument, so it changes only when the caller
            // recomposes with a new value.
            Text(if (isEnabled) i18n.tr("On") else i18n.tr("Off"))
            Toggle(checked = isEnabled, onCheckedChange = { onToggle(it) })
        }
    }
}

@Composable
private fun ShortCard(
    title: String,
    description: String,
    image: Image,
    onClick: () -> Unit = {},
    actionsSection: @Composable () -> Unit,
) {
    // The hand cursor and the click handler cover the full width of the box, including the actions
    // slot.
    Box(
        modifier = Modifier.fillMaxWidth().cursor(PointerIcon.Hand).clickable(onClick = onClick),
        contentAlignment = Alignment.TopStart,
    ) {
        HorizontalZebra(1.5.unit, Modifier.padding(1.unit)) {
            org.jetbrains.crystal.Image(image, modifier = Modifier.size(IMAGE_SIZE))
            VerticalZebra(1.unit) {
                Text(title, style = MaterialTheme.typography.h3)
                Text(
                    text = description,
                    style = MaterialTheme.typography.body1,
                    color = CrystalPalette.General.secondaryText.current,
                )
                actionsSection()
            }
        }
    }
}

@Composable
private fun ConnectionsSection(hostServerLinks: Collection<McpHostServerLink>) {
    val i18n = LocalI18n.current
    val title = i18n.tr("Active Connections")
    // Each section starts collapsed and keeps its expanded flag across recompositions; a header
    // click flips it.
    var expanded by remember { mutableStateOf(false) }
    CollapsibleSection(
        title = {
            HorizontalZebra(2.unit) {
                Text(title)
                // The compact state summary is only shown while the section is collapsed
                if (!expanded) {
                    StatesPanel(hostServerLinks)
                }
            }
        },
        accessibleContent = title,
        expanded = expanded,
        onHeaderClick = { expanded = !expanded },
    ) {
        VerticalZebra(1.unit) {
            // Only links that have a client connection appear in the list, each with its client
            // name and a badge for its state. A link that has an error but no client connection
            // adds no row here.
            hostServerLinks.mapNotNull { link -> link.clientConnection?.connectionState?.let { clientName(link) to it } }
                .forEach { (client, state) ->
                    HorizontalZebra(1.unit) {
                        Text(client)
                        Spacer(modifier = Modifier.weight(1f))
                        when (state) {
                            McpClientConnectionState.Connecting -> ConnectingBadge("Connecting")
                            McpClientConnectionState.Connected -> ConnectedBadge("Connected")
                            McpClientConnectionState.Error -> ErrorBadge("Error")
                        }
                    }
                }
        }
    }
}

@Composable
private fun ClientsBadge(clientsNumber: Int, connectionState: McpClientConnectionState) {
    val i18n = LocalI18n.current
    // trn chooses the singular or plural form from the count and fills in {{count}}, so 1 gives "1
    // client" and 3 gives "3 clients".
    val message = i18n.trn("{{count}} client", "{{count}} clients", clientsNumber, "count" to clientsNumber.toString())
    // The state only picks the badge colour: green for connected, yellow for connecting and red
    // for error.
    when (connectionState) {
        McpClientConnectionState.Connected -> ConnectedBadge(message)
        McpClientConnectionState.Connecting -> ConnectingBadge(message)
        McpClientConnectionState.Error -> ErrorBadge(message)
    }
}

@Composable
private fun ConnectedBadge(message: String) {
    // All three badges pass the same no-op callback and false, and differ only in the text and
    // background colours taken from the palette.
    ConnectionStatus(CrystalPalette.Statuses.greenText.current, CrystalPalette.Statuses.greenBackground.current, message, { _, _ -> }, false)
}

@Composable
private fun ConnectingBadge(message: String) {
    ConnectionStatus(CrystalPalette.Statuses.yellowText.current, CrystalPalette.Statuses.yellowBackground.current, message, { _, _ -> }, false)
}

@Composable
private fun ErrorBadge(message: String) {
    ConnectionStatus(CrystalPalette.Statuses.redText.current, CrystalPalette.Statuses.redBackground.current, message, { _, _ -> }, false)
}

@Composable
fun StatesPanel(links: Collection<McpHostServerLink>) {
    // Links without a client connection are dropped before grouping. For example, two connected
    // clients and one failed client give a green "2 clients" badge and then a red "1 client"
    // badge. Groups are drawn in the fixed order Connecting, Connected, Error, and a state with no
    // clients draws nothing.
    val connectionsGroups: Map<McpClientConnectionState, List<McpClientConnection>> =
        links.mapNotNull { it.clientConnection }.groupBy { it.connectionState }
    HorizontalZebra(1.unit) {
        connectionsGroups[McpClientConnectionState.Connecting]?.let {
            ClientsBadge(it.size, McpClientConnectionState.Connecting)
        }
        connectionsGroups[McpClientConnectionState.Connected]?.let {
            ClientsBadge(it.size, McpClientConnectionState.Connected)
        }
        connectionsGroups[McpClientConnectionState.Error]?.let {
            ClientsBadge(it.size, McpClientConnectionState.Error)
        }
    }
}

// Any error wins over connecting; otherwise every remaining link counts as a connected client
private fun connectionsState(server: UserMcpServer): ServerConnectionsState {
    // Worked cases: with three links, one of them having link.error set, the result is Error even
    // if another link is connecting. With two links, one of them connecting, the result is
    // Connecting. With two links and neither state, the result is Connected(2), even for a link
    // that has no client connection. No links gives Disconnected.
    val links = McpHostServerLink.hostServerLinks(server)
    return when {
        links.any { isError(it) } -> ServerConnectionsState.Error
        links.any { isConnecting(it) } -> ServerConnectionsState.Connecting
        links.isNotEmpty() -> ServerConnectionsState.Connected(links.size)
        else -> ServerConnectionsState.Disconnected
    }
}

private fun isConnecting(link: McpHostServerLink): Boolean {
    return link.clientConnection?.connectionState == McpClientConnectionState.Connecting
}

private fun isError(link: McpHostServerLink): Boolean {
    // An error on the link itself counts even when there is no client connection.
    return link.error != null || link.clientConnection?.connectionState == McpClientConnectionState.Error
}

private fun clientName(link: McpHostServerLink): String {
    // The name comes from the implementation info that the client reported in the server session
    // for this link's host. A client reporting name "x" and version "1.0" shows as "x 1.0"; if the
    // session or its version info is missing, the name is "Unknown".
    val version: Implementation? = McpServerSession.serverSession(link.host)?.session?.clientVersion
    return version?.let { "${it.name} ${it.version}" } ?: "Unknown"
}

// A server added without a template: its header, its configuration and its connections (moved from 004's copy).
@Composable
fun CustomServerFullCard(server: UserMcpServer) {
    // The config and links are read here and passed down, so the content composable takes
    // everything as parameters.
    val i18n = LocalI18n.current
    val config = server.serverConfig
    val serverLinks = McpHostServerLink.hostServerLinks(server)

    VerticalZebra(1.unit) {
        CustomServerFullCardContent(server, i18n, config, serverLinks)
    }
}

@Composable
private fun CustomServerFullCardContent(
    server: UserMcpServer,
    i18n: I18n,
    config: UserMcpServerConfig,
    serverLinks: Collection<McpHostServerLink>,
) {
    VerticalZebra(1.unit) {
        Island {
            // A missing title falls back to a translated placeholder.
            ServerFullCardHeader(
                title = server.title ?: i18n.tr("Unnamed Server"),
                description = null,
                icon = Statics.MCP_DEFAULT_IMAGE,
                isEnabled = server.isActive,
                onToggle = changeDatabase { active: Boolean -> server.setActive(active) },
            )
        }
        Island {
            CustomServerConfigSection(
                config = config,
                i18n = i18n,
            )
        }
        Island {
            ConnectionsSection(serverLinks)
        }
    }
}

@Composable
private fun CustomServerConfigSection(
    config: UserMcpServerConfig,
    i18n: I18n
) {
    VerticalZebra {
        Text(
            text = i18n.tr("Server Configuration"),
            style = MaterialTheme.typography.h3
        )

        // Config types other than stdio and remote get a grey placeholder line instead of details.
        when (config) {
            is UserMcpServerConfig.StdioConfig -> StdioConfigDetails(config, i18n)
            is UserMcpServerConfig.RemoteConfig -> RemoteConfigDetails(config, i18n)
            else -> Text(
                text = i18n.tr("Unknown configuration type"),
                color = CrystalPalette.General.secondaryText.current,
                style = MaterialTheme.typography.body1
            )
        }
    }
}

@Composable
private fun StdioConfigDetails(
    config: UserMcpServerConfig.StdioConfig,
    i18n: I18n
) {
    VerticalZebra {
        ConfigDetailRow(i18n.tr("Type"), i18n.tr("Local"))
        ConfigDetailRow(i18n.tr("Command"), config.command)
        // Each argument is formatted and then joined with single spaces. For example, a value
        // argument "run" followed by a project path argument with suffix "/src" gives "run
        // <project>/src".
        ConfigDetailRow(i18n.tr("Arguments"), config.args.joinToString(" ") { formatConfigArgument(it) })

        Text(
            text = i18n.tr("Environment Variables"),
            color = CrystalPalette.General.secondaryText.current,
            style = MaterialTheme.typography.subtitle1
        )
        // The environment rows are indented by two units under their subheading. With an empty env
        // the subheading still shows, but no rows follow it.
        VerticalZebra(
            modifier = Modifier.padding(start = 2.unit),
            spacing = 0.5.unit,
            content = {
                config.env.forEach { (key, value) ->
                    ConfigDetailRow(key, formatConfigArgument(value))
                }
            })


        // A missing working directory shows an empty value, while the row itself stays.
        ConfigDetailRow(i18n.tr("Working Directory"), config.workingDirectory?.let { formatConfigArgument(it) } ?: "")

    }
}

@Composable
private fun RemoteConfigDetails(
    config: UserMcpServerConfig.RemoteConfig,
    i18n: I18n
) {
    VerticalZebra {
        ConfigDetailRow(i18n.tr("Type"), i18n.tr("Remote"))
        ConfigDetailRow(i18n.tr("URL"), config.url)
        // The when has no else branch, so each new transport value needs a label here. These
        // labels are not translated.
        val transportStr = when (config.transport) {
            McpRemoteServerTransport.SHTTP -> "HTTP streaming"
            McpRemoteServerTransport.SSE -> "SSE"
        }
        ConfigDetailRow(i18n.tr("Protocol"), transportStr)
    }
}

@Composable
private fun ConfigDetailRow(
    label: String,
    value: String
) {
    HorizontalZebra {
        // The label column has a fixed width of 150dp, so the values of all rows in a section
        // start at the same place.
        Text(
            text = "$label:",
            modifier = Modifier.width(150.dp),
            color = CrystalPalette.General.secondaryText.current,
            style = MaterialTheme.typography.body1
        )
        Text(
            text = value,
            style = MaterialTheme.typography.body1
        )
    }
}

// Display form of an argument; secret values are never shown.
private fun formatConfigArgument(arg: UserMcpConfigArgument): String = when (arg) {
    is UserMcpConfigArgument.ValueArgument -> arg.value
    is UserMcpConfigArgument.ProjectPathArgument -> "<project>${arg.suffix}"
    is UserMcpConfigArgument.KeychainSecretArgument -> "<secret>"
}
