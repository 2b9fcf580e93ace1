/*
 * Builds a debug screen that lays out MCP state in stacked sections. Most sections list entities
 * returned by query: OAuth client registrations, OAuth authorizations, user MCP servers and server
 * templates. Stored rows carry a delete button that removes the entity inside changeDatabase. Each
 * template becomes a card that opens a bubble with remote or stdio details, and the remote card
 * can write a new remote server plus an auth request to the database. Editable values live in
 * remembered Compose state owned by each composable; argument editors share one SnapshotStateList
 * that children replace or append to and the parent reads back on recomposition.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.structuralEqualityPolicy
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.toolbox.feature.mcp.applications.McpClientApplications
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplate
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplateConfig
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplateInfo
import com.jetbrains.toolbox.feature.mcp.config.RemoteServerAuthRequest
import com.jetbrains.toolbox.feature.mcp.config.RemoteServerRequestedAuth
import com.jetbrains.toolbox.feature.mcp.config.UserArgumentRequest
import com.jetbrains.toolbox.feature.mcp.config.UserMcpConfigArgument
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.feature.mcp.dxt.DxtUserConfigParameter
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.jetbrains.crystal.IconButton

/**
 * Sections appear in the order they are declared here. This is the only composable that receives
 * McpClientApplications, and it passes it down to Applications inside a disclosure that starts
 * expanded.
 */
@Composable
internal fun McpKitchenSink(
    mcpClientApplications: McpClientApplications,
) {
    KitchenSink {
        AllIcons()
        MonospaceText()
        section("BuiltinMcpServerState") {
            BuiltinMcpServerState()
        }
        panel {
            disclosure("Applications", expanded = true) {
                Applications(mcpClientApplications)
            }
        }

        section("User Interface") {
            DynamicOAuthClients()
            OAuthAuthorizations()
        }
        section("MCP Servers") {
            McpServers()
        }
        section("Available MCP Servers") {
            AvailableMcpServers()
        }
    }
}

/**
 * The checkbox is bound to a remembered Boolean that nothing else reads, so toggling it only
 * changes the checkbox itself.
 */
@Composable
private fun BuiltinMcpServerState() {
    var expanded by remember { mutableStateOf(false) }
    Checkbox(
        value = expanded,
        onValueChange = {
            expanded = it
        }
    )
}

/**
 * Renders one link whose click runs the caller's onClick, so the caller decides what happens when
 * the configuration file is requested.
 */
@Composable
private fun OpenXmlMcpApplicationsConfig(paths: List<OpenXmlMcpApplicationsPath>, onClick: () -> Unit) {
    Link("Edit Configuration File...", action = onClick)
}

/**
 * Application listing is gated behind a checkbox: the query runs and the buttons are emitted only
 * while the checkbox is checked. Each application gets a button with its name and image. When an
 * application has an openXmlMcpApplicationsConfig, a link is added that asks McpClientApplications
 * to open that config.
 */
@Composable
private fun Applications(mcpClientApplications: McpClientApplications) {
    var expanded by remember { mutableStateOf(false) }
    Checkbox(
        value = expanded,
        onValueChange = {
            expanded = it
        }
    )
    if (expanded) {
        // toList takes a fixed list of the query result before iterating, so the forEach below
        // works over that snapshot.
        val allApplications = query<UserMcpApplication>().toList()
        allApplications.forEach { application ->
            Button(text = {
                Text(application.name)
            }, leadingIcon = application.image, action = {
                //Does nothing yet
            })

            // The whole config object is handed to openMcpConfigFileIfPossible; its configPaths
            // are only passed to the link composable.
            application.openXmlMcpApplicationsConfig?.let { it ->
                OpenXmlMcpApplicationsConfig(it.configPaths) {
                    // The call runs in a launched coroutine, so the click handler returns at once
                    // instead of waiting for the file lookup.
                    GlobalScope.launch {
                        try {
                            mcpClientApplications.openMcpConfigFileIfPossible(it)
                        } catch (e: Exception) {
                            println("Error finding config file - ${e}")
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shared by the three entity tables. The delete runs inside changeDatabase, so removing the entity
 * happens as a database change, and the row disappears once the listing recomposes without it.
 */
@Composable
private fun DeleteEntityButton(e: Entity) {
    IconButton(GenericImageKeys.delete, action = changeDatabase({
        e.delete()
    }))
}

/**
 * Emits one table row per dynamic client registration, titled by its clientId. The row holds a
 * trailing delete button, the authorization server URL and one line per redirect URI. With no
 * registrations, the table has no rows.
 */
@Composable
private fun DynamicOAuthClients() {
    val clients = query<OAuthDynamicClientRegistration>().toList()
    keyValueTable("DynamicOAuthClients") {
        clients.forEach {
            row {
                column(it.clientId) {
                    Trailing {
                        DeleteEntityButton(it)
                    }
                    Text("Authorization Server: ${it.authorizationServerUrl}", fontFamily = FontFamily.Monospace)
                    Text("Redirect URIs:", fontFamily = FontFamily.Monospace)
                    // This inner it shadows the registration; it is one redirect URI string from
                    // the list.
                    it.redirectUris.forEach {
                        Text("Redirect URI: $it", fontFamily = FontFamily.Monospace)
                    }
                }
            }
        }
    }
}

/**
 * Emits one row per authorization, titled with its displayName. The server line follows the
 * authorization's server reference to read that server's name.
 */
@Composable
private fun OAuthAuthorizations() {
    val authorizations = query<UserOAuthAuthorization>().toList()
    keyValueTable("OAuthAuthorizations") {
        authorizations.forEach {
            row {
                column(it.displayName) {
                    Trailing {
                        DeleteEntityButton(it)
                    }
                    Text("Server: ${it.server.name}", fontFamily = FontFamily.Monospace)
                    Text("Authorization Server: ${it.authorizationServerUrl}", fontFamily = FontFamily.Monospace)
                }
            }
        }
    }
}

/**
 * Every server row shows the connectivity flag and a raw dump of toMap(). Remote servers also get
 * the auth block from RemoteAuthConfig.
 */
@Composable
private fun McpServers() {
    val servers = query<UserMcpServer>().toList()
    keyValueTable("McpServers") {
        servers.forEach { mcpServer ->
            row {
                column("${mcpServer.name}") {
                    Trailing {
                        DeleteEntityButton(mcpServer)
                    }
                    Text("Wrap with connectivity: ${mcpServer.wrapWithConnectivity}")

                    // The when has a single branch, so non-remote servers show nothing between the
                    // flag and the raw map.
                    when {
                        mcpServer.isRemote -> {
                            RemoteAuthConfig(mcpServer)
                        }
                    }

                    Text("Raw map:", fontFamily = FontFamily.Default)
                    Text("${mcpServer.toMap()}", fontFamily = FontFamily.Monospace)
                }
            }
        }
    }
}

/**
 * Renders two independent blocks. The first shows the stored OAuth configuration that
 * UserOAuthAuthorizationConfiguration.get finds for this server. The second shows the auth the
 * server declares, dispatched by its kind. Either lookup can be null, and then that block renders
 * nothing.
 */
@Composable
private fun RemoteAuthConfig(mcpServer: UserMcpServer) {
    UserOAuthAuthorizationConfiguration.get(mcpServer)?.let { it ->
        Text("OAuth Client ${it.clientIdentifier}", fontFamily = FontFamily.Monospace)
        Text("Authorization Server: ${it.authorizationServerUrl}", fontFamily = FontFamily.Monospace)
    }
    mcpServer.remoteServerAuth?.let {
        // API-key auth shows its key argument through the UserMcpConfigArgument overload of
        // Argument. NoAuth shows a fixed notice. OAuth shows a label followed by the client
        // identifier.
        when (it) {
            is ApiKeyRemoteServerRequestedAuth -> {
                Text("API key auth:", fontFamily = FontFamily.Monospace)
                Argument(it.apiKey)
            }

            is RemoteServerRequestedAuth.NoAuth -> {
                Text("No auth declared", fontFamily = FontFamily.Monospace)
            }

            is OauthRemoteServerAuth -> {
                Row {
                    Text("Oauth Auth: ", fontFamily = FontFamily.Monospace)
                    // This it is the OAuth configuration. When it is null, only the "Oauth Auth: "
                    // label appears in the row.
                    it.oAuthAuthorizationConfiguration?.let {
                        Text("${it.clientIdentifier}", fontFamily = FontFamily.Monospace)
                    }
                }
            }
        }
    }
}

/**
 * Dispatches on the concrete server subtype. Stdio servers show the fields used to launch a
 * process. Remote servers show their URL followed by the same auth block that McpServers uses.
 */
@Composable
private fun McpServer(userServer: UserMcpServer) {
    when (userServer) {
        is StdioUserMcpServer -> {
            Text("Executable: ${userServer.executable}", fontFamily = FontFamily.Monospace)
            Text("Arguments: ${userServer.arguments}", fontFamily = FontFamily.Monospace)
            Text("Working Directory: ${userServer.workingDirectory}", fontFamily = FontFamily.Monospace)
            Text("Environment Variables ${userServer.environmentVariables}", fontFamily = FontFamily.Monospace)
        }

        is RemoteUserMcpServer -> {
            Text("Server Url: ${userServer.serverUrl}", fontFamily = FontFamily.Monospace)
            RemoteAuthConfig(userServer)
        }
    }
}

/**
 * This overload takes a UserMcpConfigArgument and shows its humanReadable form; the overload
 * further down takes a UserArgumentRequest and renders chips instead.
 */
@Composable
private fun Argument(argument: UserMcpConfigArgument) {
    Text(argument.humanReadable, fontFamily = FontFamily.Monospace)
}

/**
 * A button sets expanded to true; expandedBubble shows the details while expanded is true, and
 * dismissing sets it back to false. The bubble shows the template name, a card for the config
 * kind, the version (or "--" when null), one editor per user config parameter, and then the
 * description, version and tool selection mode.
 */
@Composable
private fun AvailableMcpServerCard(template: McpServerTemplate) {
    val templateConfig = template.templateInfo
    var expanded by remember { mutableStateOf(false) }
    value("AvailableMcpServerCard") {
        Button(text = { Text(templateConfig.name) }, leadingIcon = Images.image("Image"), action = {
            expanded = true
        })
    }

    expandedBubble(
        expanded = expanded,
        onDismissRequest = {
            expanded = false
        },
    ) {
        Column {
            Text("NYI Preview")
            Text(template.templateInfo.name)
            // Using the when as the receiver of exhaustive makes it an expression, so the compiler
            // requires a branch for every McpServerTemplateConfig kind it can check.
            when (val config = template.templateConfig) {
                is McpServerTemplateConfig.Remote -> {
                    AvailableRemoteMcpServerCard(template.templateInfo.name, config)
                }

                is McpServerTemplateConfig.Stdio -> {
                    // The stdio card gets an empty onAdd lambda here, so this bubble never
                    // receives a created server.
                    AvailableStdioMcpServerCard(config) { }
                }
            }.exhaustive
            Text(template.templateInfo.version ?: "--")
            val params = template.templateInfo.userConfigParameters
            Column {
                params.forEach { (paramName, param) ->
                    Row {
                        Text(paramName, fontFamily = FontFamily.Monospace)
                        // Each parameter's list is seeded with exactly one element, its
                        // userConfigArgument, which satisfies the first() call inside
                        // UserConfigParameter.
                        val argumentState = remember { mutableStateListOf(param.userConfigArgument) }
                        UserConfigParameter(param, argumentState)
                    }
                }
            }
            Column {
                Text(template.templateInfo.description, fontFamily = FontFamily.Monospace)
                Text(template.templateInfo.version ?: "--", fontFamily = FontFamily.Monospace)
                template.templateInfo.toolSelectionMode.let {
                    Text("Tool selection: $it", fontFamily = FontFamily.Monospace)
                }
            }
        }
    }
}

/**
 * Precondition: argumentState must be non-empty, or first() throws NoSuchElementException. For
 * Directory and File kinds, a change clears the list and adds the new argument, so it always holds
 * exactly one element. Other kinds render nothing and leave the list untouched.
 */
@Composable
private fun UserConfigParameter(parameter: DxtUserConfigParameter, argumentState: SnapshotStateList<UserMcpConfigArgument>) {
    when (parameter.kind) {
        DxtUserConfigParameterKind.Directory -> {
            PathInput("Directory", "Select a project directory", enabled = true, argument = argumentState.first()) {
                argumentState.clear()
                argumentState.add(it)
            }
        }

        DxtUserConfigParameterKind.File -> {
            PathInput("File", "Select a project file", enabled = true, argument = argumentState.first()) {
                argumentState.clear()
                argumentState.add(it)
            }
        }

        // Link, Secret, Other, String and KnownValues kinds emit no editor.
        DxtUserConfigParameterKind.Link -> Unit
        DxtUserConfigParameterKind.Secret, DxtUserConfigParameterKind.Other, DxtUserConfigParameterKind.String -> Unit
        DxtUserConfigParameterKind.KnownValues -> Unit
    }
}

/**
 * The card is a KeyValueTable built from Td cells in label/value pairs. It covers the working
 * directory, per-parameter editors, the command, the argument requests and various template
 * fields. Working directory edits stay in local state and are not passed out of this composable.
 */
@Composable
private fun AvailableStdioMcpServerCard(
    templateConfig: McpServerTemplateConfig.Stdio,
    onAdd: (UserMcpServer) -> Unit,
) {
    // The remember is keyed on the template's working directory, so a template with a different
    // value resets the edited path to that value.
    var workingDirectory by remember(templateConfig.workingDirectory) {
        mutableStateOf(templateConfig.workingDirectory)
    }

    KeyValueTable("AvailableStdioMcpServerCard") {
        Td { Text("Working Directory") }
        Td {
            Row {
                // workingDirectory is passed positionally as PathInput's argument, and each
                // reported change replaces it.
                PathInput("Working Directory", "Select the working directory", enabled = true, workingDirectory) {
                    workingDirectory = it
                }
            }
        }

        templateConfig.parameters.forEach { (parameterName, parameter) ->
            val argumentState = remember { mutableStateListOf(parameter.userConfigArgument) }
            HorizontalZebra {
                Text(parameterName, fontFamily = FontFamily.Monospace)
                UserConfigParameter(parameter, argumentState)
            }
        }

        Td {
            Text("Command")
        }
        Td {
            Text(templateConfig.command, fontFamily = FontFamily.Monospace)
        }
        Td {
            Text("Arguments")
        }
        // Value requests show their fixed text. Variable requests get a one-element list seeded
        // with ValueArgument(title) and display that element through the UserMcpConfigArgument
        // overload of Argument.
        templateConfig.argumentRequests.forEach { argument ->
            when (argument) {
                is UserArgumentRequest.Value -> {
                    Td { Text("No editing support yet for value") }
                    Td { Text(argument.value, fontFamily = FontFamily.Monospace) }
                }

                is UserArgumentRequest.Variable -> {
                    // The remember is keyed on the request object, so a different Variable request
                    // starts with a fresh list built from its own title.
                    val arguments = remember(argument) { mutableStateListOf(UserMcpConfigArgument.ValueArgument(argument.title)) }
                    Td {
                        Text(argument.name, fontFamily = FontFamily.Monospace)
                    }
                    Td {
                        Argument(arguments.first())
                    }
                }
            }
        }
        Td {
            Text(templateConfig.description, fontFamily = FontFamily.Monospace)
        }
        Td {
            Text(templateConfig.version ?: "--", fontFamily = FontFamily.Monospace)
        }

        Td { Text("Should-have Fields from Template Config") }
        Td { Text("Default McpServerDefaults:", fontFamily = FontFamily.Monospace) }
        Td { Text("${templateConfig.mcpServerDefaults}", fontFamily = FontFamily.Monospace) }
        Td { Text("Control Auto Injection:", fontFamily = FontFamily.Monospace) }
        Td {
            IconButton(GenericImageKeys.callHierarchy, action = {})
            Text("Version: ${templateConfig.controlAutoInjection.version}")
            Text("Always: ${templateConfig.controlAutoInjection.always}")
            Text("Server type: ${templateConfig.controlAutoInjection.serverType}")
            // The inner string literal escapes the dollar sign, so the label shows the literal
            // text ${ApplicationsDir.pathVariable} rather than interpolating a value.
            Text(
                "Use ${"\${ApplicationsDir.pathVariable}"} in location and trust configs: ${templateConfig.controlAutoInjection.useApplicationsDirPathVariableInLocationAndTrustConfigs}",
                fontFamily = FontFamily.Monospace
            )
            Text(
                "Wrap with connectivity: ${templateConfig.controlAutoInjection.wrapWithConnectivity}",
                fontFamily = FontFamily.Monospace
            )
        }
        Td { Text("Available Parameters") }
        Td {
            Text(
                "Executable Details - Blocked until we have an archive extractor - ${templateConfig.parameters}",
                fontFamily = FontFamily.Monospace
            )
        }
        Td { Text("Icon") }
        Td { Text("Blocked until we can handle platform specific icons") }
        Td { Text("Content Hash") }
        // A null sha256 is shown as "--".
        Td { Text(templateConfig.sha256 ?: "--", fontFamily = FontFamily.Monospace) }
        Td { Text("Trackers") }
        Td {
            Column {
                // A null trackers list leaves the column empty. A non-null list shows one
                // monospace line per tracker.
                templateConfig.trackers?.forEach {
                    Text(it, fontFamily = FontFamily.Monospace)
                }
            }
        }
    }
}

/**
 * Both pieces of state are seeded from argument on first composition only, because remember has no
 * key; later argument values do not reset them. Example: with ValueArgument("/a"), the checkbox
 * starts unchecked and the field shows "/a". Checking the box reports ProjectPathArgument("") and
 * disables the field, which still shows "/a". Unchecking reports nothing until the user types, say
 * "/ab", which reports ValueArgument("/ab").
 */
@Composable
private fun PathInput(
    label: String,
    description: String,
    enabled: Boolean = true,
    argument: UserMcpConfigArgument,
    onChange: (UserMcpConfigArgument) -> Unit,
) {
    // The project-path mode starts checked only when the incoming argument already is a
    // ProjectPathArgument.
    var useProjectPath by remember { mutableStateOf(argument is UserMcpConfigArgument.ProjectPathArgument) }
    var inputPath by remember { mutableStateOf(argument.humanReadable) }
    Column {
        Checkbox(
            value = useProjectPath,
            onValueChange = {
                useProjectPath = it
                if (useProjectPath) {
                    // Only the transition to checked reports a value, and it always carries an
                    // empty path. Unchecking waits for the next keystroke to report a
                    // ValueArgument.
                    onChange(UserMcpConfigArgument.ProjectPathArgument(""))
                }
            }
        )
        // The typed path is only reported while the project path is not selected
        SingleLineInput(
            label = { Text(label) },
            helperText = { Text(description) },
            value = inputPath,
            onValueChange = {
                inputPath = it
                if (!useProjectPath) {
                    onChange(UserMcpConfigArgument.ValueArgument(it))
                }
                it
            },
            enabled = enabled && !useProjectPath,
        )
    }
}

/**
 * s is the template name and becomes the name of the created server. Two inputs share one title
 * state, so typing into either updates both, as well as the "Title 4" mirror. "Title 6" keeps
 * showing the template's own title. The auth section lets NoAuth override the template's
 * requirement before an auth request is written.
 */
@Composable
private fun AvailableRemoteMcpServerCard(s: String, templateConfig: McpServerTemplateConfig.Remote) {
    KeyValueTable("AvailableRemoteMcpServerCard") {
        row {
            column {
                Text("Server Url")
            }
            column {
                value("Server Url 1") {
                    Text(templateConfig.serverUrl, fontFamily = FontFamily.Monospace)
                }
            }
            column {
                Text("Server Url 2")
            }
            column {
                Text(templateConfig.serverUrl, fontFamily = FontFamily.Monospace)
            }
        }

        // The remember is keyed on the template title, so a different title resets the edits. A
        // null title starts as an empty field.
        var title by remember(templateConfig.title) {
            mutableStateOf(TextFieldValue(templateConfig.title ?: ""))
        }

        value("Title") {
            singleLineInput(
                label = { Text("Title 1") },
                helperText = { Text("Helper text") },
                value = title,
                onValueChange = { newValue ->
                    title = newValue
                },
                enabled = true,
                readOnly = false,
            )
        }
        row {
            column { Text("Title 2") }
            column {
                SingleLineInput(
                    label = { Text("Title 3") },
                    helperText = { Text("helper") },
                    value = title,
                    onValueChange = { newValue ->
                        title = newValue
                    }
                )
            }
            column { Text("Title 4") }
            column {
                Text(title.text, fontFamily = FontFamily.Monospace)
            }
            column { Text("Title 6") }
            column {
                Text(templateConfig.title ?: "--", fontFamily = FontFamily.Monospace)
            }
        }

        value("Should-have Fields from Template Config") {
            Column {
                Text("Default McpServerDefaults:", fontFamily = FontFamily.Monospace)
                Text("${templateConfig.mcpServerDefaults}", fontFamily = FontFamily.Monospace)
                Text("Control Auto Injection:", fontFamily = FontFamily.Monospace)
                Spacer()
                IconButton(GenericImageKeys.callHierarchy, action = {})
                Text("Version: ${templateConfig.controlAutoInjection.version}")
                Text("Always: ${templateConfig.controlAutoInjection.always}")
                Text("Server type: ${templateConfig.controlAutoInjection.serverType}")
                Text(
                    "Use ${"\${ApplicationsDir.pathVariable}"} in location and trust configs: ${templateConfig.controlAutoInjection.useApplicationsDirPathVariableInLocationAndTrustConfigs}",
                    fontFamily = FontFamily.Monospace
                )
                Text(
                    "Wrap with connectivity: ${templateConfig.controlAutoInjection.wrapWithConnectivity}",
                    fontFamily = FontFamily.Monospace
                )
                Spacer()
                Text("Available Parameters")
                Text("--", fontFamily = FontFamily.Monospace)
                Text("Icon")
                Text("Blocked until we can handle platform specific icons")
                Text("Content Hash")
                Text(templateConfig.sha256 ?: "--", fontFamily = FontFamily.Monospace)
                Text("Trackers")
                Column {
                    templateConfig.trackers?.forEach {
                        Text(it, fontFamily = FontFamily.Monospace)
                    }
                }
            }

        }

        value("description") {
            Text(templateConfig.description, fontFamily = FontFamily.Monospace)
        }
        value("version") {
            Text(templateConfig.version ?: "--", fontFamily = FontFamily.Monospace)
        }
        value("Auth") {
            remoteServerAuthSelector(templateConfig.requiredAuth)
        }

        // authState holds the auth that the create button will request. It is keyed on
        // requiredAuth, so a template with a different requirement resets it.
        val authState = remember(templateConfig.requiredAuth) {
            mutableStateOf(templateConfig.requiredAuth)
        }

        value("Auth Selector") {
            Column {
                Row {
                    // Checking the box sets the state to NoAuth. Unchecking always restores the
                    // template's requiredAuth, so the checkbox moves between exactly these two
                    // values.
                    Checkbox(
                        value = authState.value is RemoteServerRequestedAuth.NoAuth,
                        onValueChange = { enabled ->
                            authState.value =
                                if (enabled) {
                                    RemoteServerRequestedAuth.NoAuth
                                } else {
                                    templateConfig.requiredAuth
                                }
                        },
                    )
                    Text("No Auth")
                    // remoteServerAuthSelector is called with the same requiredAuth in several
                    // places. Each non-null result supplies the client id shown here, the scopes
                    // list below and the create button.
                    remoteServerAuthSelector(templateConfig.requiredAuth)?.let {
                        Text("Oauth Auth: ")
                        Text("${it.dynamicClientRegistration.clientId}", fontFamily = FontFamily.Monospace)
                    }
                }
                remoteServerAuthSelector(templateConfig.requiredAuth)?.let {
                    // The header and scope row appear only when discovered metadata lists at least
                    // one scope.
                    if (it.discoveredAuthMetadata.scopes.isNotEmpty()) {
                        Text("Scopes", fontFamily = FontFamily.Monospace)
                        row {
                            it.discoveredAuthMetadata.scopes.forEach { scopeValue ->
                                id("Scopes") {
                                    column {
                                        Text(scopeValue.path)
                                        Fun {
                                            // Each scope's default value is shown in a disabled,
                                            // read-only input. A null default shows as empty text,
                                            // and the change handler ignores input.
                                            SingleLineInput(
                                                label = { Text("") },
                                                helperText = null,
                                                value = TextFieldValue(scopeValue.defaultValue ?: ""),
                                                onValueChange = {
                                                },
                                                enabled = false,
                                                readOnly = true,
                                            )
                                        }

                                    }
                                }
                            }
                        }
                    }
                }
                remoteServerAuthSelector(templateConfig.requiredAuth)?.let { oauthAuth ->
                    Button(
                        text = { Text("Create auth request") },
                        leadingIcon = Images.image("API"),
                        action = changeDatabase {
                            val userServer = UserMcpServer.newRemote(
                                name = s,
                                title = title.text.takeIf(String::isNotBlank),
                            )
                            RemoteServerAuthRequest.new(
                                server = userServer,
                                requestedAuth = authState.value,
                            )
                        })
                }
            }
        }
    }
}

/**
 * Only an inline icon of kind Inline_1 produces an image. The image id and both expected hashes
 * come from hashCode() of icon.image, and the size comes from the entry width and height converted
 * to Float. The loader lambda decodes the supplied data to an ImageBitmap.
 */
@Composable
private fun McpServerImage(templateInfo: McpServerTemplateInfo) {
    when (templateInfo.iconData) {
        is DataRequiredDxtIcon.Inline -> {
            val icon = templateInfo.iconData.inlineData.inlineIcon
            // The image stays null for any inline icon kind other than Inline_1, and then the
            // preview below is skipped.
            var image: Image? = null
            when (icon) {
                is StdioInlineIcon.Inline_1 -> {
                    image = LocalImages.current.image(
                        imageId = "inline:${icon.image.hashCode()}",
                        expectedDarkImageHash = icon.image.hashCode(),
                        expectedLightImageHash = icon.image.hashCode(),
                        width = templateInfo.iconData.entryWidth.toFloat(),
                        height = templateInfo.iconData.entryHeight.toFloat(),
                    ) {
                        it.decodeToImageBitmap()
                    }
                }

                else -> {
                }
            }

            image?.let {
                id("Preview") {
                    Render(it) {
                    }
                }
            }
        }

        is DataRequiredDxtIcon.Requested -> TODO()
    }
}

/**
 * Wraps each template in a FlowLayout item holding its icon followed by its card. The template
 * name is part of both value labels.
 */
@Composable
private fun AvailableMcpServers() {
    val templates = query<McpServerTemplate>().toList()
    FlowLayout {
        templates.forEach { template: McpServerTemplate ->
            value("AvailableMcpServerCard ${template.templateInfo.name}") {
                value("Icon ${template.templateInfo.name}") {
                    McpServerImage(template.templateInfo)
                }
                AvailableMcpServerCard(template)
            }
        }

    }
}

/**
 * A top-level mutable counter read and incremented while AddCustomStdioMcpServerCard rebuilds its
 * argument list. Each rebuild names the working-directory variable with the next number: the first
 * rebuild uses "0", and the counter then holds 1.
 */
var counter: Int = 0

/**
 * Collects a title, a working directory and a command, then derives an argument list from them.
 * Example: title "run $port", a working directory and command "node" give Value("run"),
 * Variable(name "port", title "$port"), a numbered Variable titled with the directory's
 * humanReadable, and Value("node"). The list is rebuilt whenever any key changes, so additions or
 * removals made through ArgumentsSection are replaced at the next rebuild.
 */
@Composable
private fun AddCustomStdioMcpServerCard() {
    Card {
        PanelSimple {
            Grid {
                var title by remember { mutableStateOf(TextFieldValue("")) }
                value("") {
                    LargeTitle {
                        SingleLineInput(
                            label = { Text("Title") },
                            helperText = null,
                            value = title,
                            onValueChange = {
                                title = it
                            },
                            enabled = true,
                            readOnly = false,
                        )
                    }
                }
                var workingDirectory: UserMcpConfigArgument by remember {
                    // With structuralEqualityPolicy, assigning an equal argument is not a change.
                    // It triggers no recomposition and leaves the remember key below unchanged.
                    mutableStateOf(UserMcpConfigArgument.ApplicationsDirArgument("/tmp"), structuralEqualityPolicy())
                }
                PathInput(
                    label = "Working Directory",
                    description = "Select Working Directory",
                    enabled = true,
                    argument = workingDirectory,
                ) {
                    workingDirectory = it
                }
                var command: String by remember { mutableStateOf("") }
                value("") {
                    SingleLineInput(
                        label = { Text("Command") },
                        helperText = null,
                        value = command,
                        onValueChange = {
                            command = it
                        },
                    )
                }
                // The remember is keyed on the title text, working directory and command. A change
                // to any of them builds a new list and consumes another counter value.
                val arguments = remember(title.text, workingDirectory, command) {
                    mutableStateListOf<UserArgumentRequest>().apply {
                        if (title.text.isNotBlank()) {
                            // The split is on single spaces, so doubled spaces produce empty
                            // words. Those words do not start with "$", so they are added as empty
                            // Values.
                            title.text.split(" ").forEach {
                                if (it.startsWith("$")) {
                                    add(UserArgumentRequest.Variable(
                                        name = it.removePrefix("$"),
                                        title = it,
                                    ))
                                } else {
                                    add(UserArgumentRequest.Value(it))
                                }
                            }
                        }
                        add(
                            UserArgumentRequest.Variable(
                                name = "${counter++}",
                                title = workingDirectory.humanReadable,
                            )
                        )

                        // A blank command adds nothing. Otherwise the command text becomes the
                        // last Value in the list.
                        command.takeIf(String::isNotBlank)?.let { command ->
                            add(UserArgumentRequest.Value(command))
                        }
                    }
                }

                ArgumentsSection(
                    arguments = arguments,
                    showSecrets = true,
                    enabled = true,
                )

                var passthroughEnvironment: Boolean by remember {
                    mutableStateOf(false)
                }
                // Holds defaultEnvironmentVariables so the table below can display it as text.
                var defaultEnvironment by mutableStateOf(defaultEnvironmentVariables)
                KeyValueTable("AddCustomStdioMcpServerCard") {
                    Td {
                        Text("Pass information")
                    }

                    Td {
                        Checkbox(
                            value = passthroughEnvironment,
                            onValueChange = {
                                passthroughEnvironment = it
                            }
                        )
                    }

                    Td {
                        Text("Default environment variables")
                    }

                    Td {
                        Text(defaultEnvironment.toString())
                    }
                }

                LargeTitle {
                    Text("Why is the default environment important?")
                }
            }
        }
    }
}

/**
 * Value requests show their text. Variable requests show name, hint, optional flag and description
 * on separate lines.
 */
@Composable
private fun CommandLineArgument(argument: UserArgumentRequest) {
    when (argument) {
        is UserArgumentRequest.Value -> {
            Text(argument.value, fontFamily = FontFamily.Monospace)
        }

        is UserArgumentRequest.Variable -> {
            Text(argument.name, fontFamily = FontFamily.Monospace)
            Text(argument.hint, fontFamily = FontFamily.Monospace)
            Text(argument.optional.toString(), fontFamily = FontFamily.Monospace)
            Text(argument.description, fontFamily = FontFamily.Monospace)
        }
    }
}

/**
 * A sample command-line string, visible throughout the module.
 */
internal const val EXECUTABLE = "java -jar path/to/mcp.stdio.server.jar"

/**
 * The grid, the new-argument editor and the chip row all share the same SnapshotStateList. An add
 * or a remove made in one of them shows up in the others on recomposition.
 */
@Composable
private fun ArgumentsSection(
    arguments: SnapshotStateList<UserArgumentRequest>,
    showSecrets: Boolean,
    enabled: Boolean,
) {
    DisclosureWithProvider("Arguments") {
        Column {
            val listState = rememberLazyListState()

            LazyVerticalGrid(columns = GridCells.Adaptive(100.dp), state = listState) {
                // Items are keyed by index, so removing an item shifts the keys of every later
                // item down by one.
                itemsIndexed(arguments, { index, arg -> index }) { index, argument ->
                    CommandLineArgument(argument)

                    Trailing {
                        IconButton(GenericImageKeys.stop,
                            action = {
                                arguments.remove(argument)
                            },
                            presentation = ButtonPresentationStyle.OnlyIcon
                        )
                    }
                }
            }

            NewCommandLineArgument(arguments)

            FlowLayout {
                arguments.forEach { argument ->
                    Argument(argument, showSecrets = showSecrets)
                }
            }
        }
    }
}

/**
 * Builds a new argument from local text and a kind checkbox, then appends it to the shared list
 * through onAdd. The checkbox state also chooses the input's label and the bubble's "Variable" or
 * "Value" label.
 */
@Composable
private fun NewCommandLineArgument(arguments: SnapshotStateList<UserArgumentRequest>) {
    val onAdd: (UserArgumentRequest) -> Unit = {
        arguments.add(it)
    }
    RowHorizontalLastTrailing {
        var newCommandLineArgument by remember { mutableStateOf(TextFieldValue()) }
        var newCommandLineArgumentIsVariable by remember { mutableStateOf(false) }

        ExpandableBubble(newCommandLineArgument.text, label = {
            if (newCommandLineArgumentIsVariable) {
                Text("Variable")
            } else {
                Text("Value")
            }
        }) {
            Column {
                // The editable text is remembered per newCommandLineArgument value, so a new value
                // for that key reseeds the field.
                var value by remember(newCommandLineArgument) { mutableStateOf(newCommandLineArgument) }
                SingleLineInput(
                    label = {
                        Text(
                            when (newCommandLineArgumentIsVariable) {
                                true -> "Parameter name"
                                false -> "Value"
                            }
                        )
                    },
                    helperText = null,
                    value = value,
                    onValueChange = {
                        value = it
                    },
                    enabled = true,
                )

                Button(
                    text = { Text("New commandline argument") },
                    leadingIcon = GenericImageKeys.add,
                    action = {
                        val argument = when (newCommandLineArgumentIsVariable) {
                            true -> {
                                UserArgumentRequest.Variable(
                                    name = value.text,
                                    title = value.text,
                                )
                            }

                            false -> {
                                UserArgumentRequest.Value(value = value.text)
                            }
                        }

                        onAdd(argument)
                    },
                )

                Checkbox(
                    value = newCommandLineArgumentIsVariable,
                    onValueChange = {
                        newCommandLineArgumentIsVariable = it
                    }
                )
            }
        }
    }
}

/**
 * Masking for Value chips. When showSecrets is false and couldBeSecret is true, the chip shows a
 * masked text labelled "Value". When showSecrets is true and couldBeSecret is true, it shows the
 * real value labelled "Secret". When couldBeSecret is false, it shows the value labelled "Value".
 * The settings icon appears whenever couldBeSecret is true. Variable chips show the title labelled
 * "Variable".
 */
@Composable
private fun Argument(
    argument: UserArgumentRequest,
    showSecrets: Boolean,
) {
    when (argument) {
        is UserArgumentRequest.Value -> {
            value(argument.value) {
                Chips(
                    textCrossAxisAlignment = HorizontalMenuItemAlignment.Start,
                    mainText = {
                        Text(
                            when {
                                !showSecrets && argument.couldBeSecret -> {
                                    "****** (covering a possible secret)"
                                }

                                else -> argument.value
                            }
                        )
                    },
                    secondaryText = {
                        Text(
                            when {
                                showSecrets && argument.couldBeSecret -> {
                                    "Secret"
                                }

                                else -> "Value"
                            }
                        )
                    },
                    secondaryIcon = GenericImageKeys.settings.takeIf { argument.couldBeSecret },
                    selected = false,
                    enabled = true,
                )
            }
        }

        is UserArgumentRequest.Variable -> {
            Chips(
                textCrossAxisAlignment = HorizontalMenuItemAlignment.Start,
                mainText = {
                    Text(argument.title)
                },
                secondaryText = {
                    Text("Variable")
                },
                secondaryIcon = null,
                selected = false,
                enabled = true,
            )
        }
    }
}
