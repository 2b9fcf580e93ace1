/*
 * Compose pieces for MCP server cards: buttons for template short cards, full-card editors that
 * add a user server to the database, a shared framed card body, the row for a configured stdio
 * server, and a host label built from its session's client version. In the editors, an editing
 * panel hands back a config or optional token. A remembered ChangeScope lambda turns that into
 * database writes through changeDatabase, chained with andThenGoBack.
 */
package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplateConfig
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplateInfo
import com.jetbrains.toolbox.feature.mcp.config.RemoteServerAuthRequest
import com.jetbrains.toolbox.feature.mcp.config.RemoteServerRequestedAuth
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServerConfig
import com.jetbrains.toolbox.feature.mcp.host.McpHost
import com.jetbrains.toolbox.feature.mcp.host.McpHostPresentation
import com.jetbrains.toolbox.feature.mcp.server.McpServerSession
import com.jetbrains.toolbox.feature.mcp.ui.ServerConnectionsState
import com.jetbrains.toolbox.feature.mcp.ui.Statics
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra

@Composable
private fun stdioTemplateShortCardActions(onAdd: () -> Unit) {
    // Reads the I18n from LocalI18n itself, while the http variant takes it as a parameter.
    Button(LocalI18n.current.tr("Add"), onClick = onAdd)
}

@Composable
private fun httpTemplateShortCardActions(i18n: I18n, onLogin: () -> Unit) {
    Button(i18n.tr("Login in Browser"), onClick = onLogin)
}

@Composable
private fun stdioTemplateFullCardContent(id: String, templateConfig: McpServerTemplateConfig.Stdio) {
    val parameters = templateConfig.parameters
    // Keyed on id, so the same lambda survives recomposition and is rebuilt only when the template
    // id changes; the new server gets null as its second argument.
    val create: ChangeScope.(UserMcpServerConfig.StdioTemplateConfig) -> Unit = remember(id) {
        { config ->
            UserMcpServer.newStdio(id, null, config)
        }
    }
    StdioTemplateEditingPanel(parameters, changeDatabase(create).andThenGoBack())
}

@Composable
private fun httpTemplateFullCardContent(id: String) {
    // Keyed on id like the stdio editor, so switching templates builds a lambda bound to the new
    // id.
    val create: ChangeScope.(String?) -> Unit = remember(id) {
        { token ->
            val userServer = UserMcpServer.newRemote(id, null)
            // Without a token the server is registered as unsecured
            val auth: RemoteServerRequestedAuth = if (token != null) {
                RemoteServerRequestedAuth.AccessToken(token)
            } else {
                RemoteServerRequestedAuth.Unsecured
            }
            // Both the new remote server and its auth request are written inside the same change
            // scope.
            RemoteServerAuthRequest.new(userServer, auth)
        }
    }
    HttpTemplateEditingPanel(changeDatabase(create).andThenGoBack())
}

@Composable
private fun ColumnScope.templateFullCardBody(templateInfo: McpServerTemplateInfo, id: String, content: @Composable () -> Unit) {
    // End padding (34dp) is wider than start padding (24dp).
    Island(paddingValues = PaddingValues(start = 24.dp, top = 20.dp, end = 34.dp, bottom = 16.dp)) {
        VerticalZebra(1.5.unit) {
            TemplateFullCardHeader(
                title = templateInfo.title ?: id,
                description = templateInfo.description,
                icon = templateInfo.image ?: Statics.MCP_DEFAULT_IMAGE
            ) {
                content()
            }
        }
    }
}

@Composable
private fun stdioServerShortCardContent(server: UserMcpServer, connectionState: ServerConnectionsState, i18n: I18n, builtInMenu: List<MenuItem>) {
    HorizontalZebra(
        1.unit,
        verticalAlignment = Alignment.CenterVertically
    ) {
        ServerActivationToggle(server)
        // The weighted spacer takes all leftover width, so the toggle sits at the start and the
        // badge and menu sit at the end.
        Spacer(Modifier.weight(1f))
        ServerConnectionStateBadge(connectionState, i18n)
        ServerMenu(builtInMenu)
    }
}

/**
 * Null when the host has no session, or the session or its clientVersion is null; otherwise name
 * and version are joined by one space, so name "client" and version "1.0" give "client 1.0".
 */
private val McpHost.protocolClientPresentation: McpHostPresentation?
    get() = McpServerSession.serverSession(this)?.session?.clientVersion?.let {
        McpHostPresentation(it.name + " " + it.version)
    }
