/*
 * Compose pieces for MCP server cards: a red error badge, a panel that counts a server's host
 * links by connection state, the aggregate state for a user server, and the name shown for the
 * host behind a link. StatesPanel and connectionsState sort links with similar checks: an error on
 * the link or its client connection, or whether McpClient resolves a client for that connection.
 * They differ on links without a client connection. The panel skips them, while connectionsState
 * counts them as connecting. The template cards write a new user server through changeDatabase,
 * then navigate back to the "mcp" route via andThenGoBack.
 */
package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.feature.mcp.client.McpClient
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplateConfig
import com.jetbrains.toolbox.feature.mcp.config.RemoteServerAuthRequest
import com.jetbrains.toolbox.feature.mcp.config.RemoteServerRequestedAuth
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.feature.mcp.host.McpHost
import com.jetbrains.toolbox.feature.mcp.host.McpHostPresentation
import com.jetbrains.toolbox.feature.mcp.host.McpHostServerLink
import com.jetbrains.toolbox.feature.mcp.server.McpServerSession
import com.jetbrains.toolbox.feature.mcp.ui.ServerConnectionsState
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.components.ConnectionStatus
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
private fun ErrorBadge(text: String) {
    // The red text colour is used both for the label and for the alert icon tint, so badge and
    // icon match.
    ConnectionStatus(
        CrystalPalette.Statuses.redText.current,
        CrystalPalette.Statuses.redBackground.current,
        text,
        { iconSize ->
            Alert5Light(
                modifier = Modifier.size(iconSize),
                tint = CrystalPalette.Statuses.redText.current,
            )
        },
        false,
    )
}

@Composable
private fun StatesPanel(
    links: Collection<McpHostServerLink>
) {
    // Each link lands in at most one counter. An error on the client connection wins, then a
    // resolved client (ready), and anything else is pending.
    var underlyingConnections = 0
    var readyConnections = 0
    var errorConnections = 0

    // Links that have no client connection yet are not counted
    for (link in links) {
        val clientSession = link.clientConnection
        if (clientSession == null) {
            continue
        }
        if (clientSession.error != null) {
            errorConnections++
            continue
        }

        // A connection with no error but no client from McpClient yet is the pending case.
        val client = McpClient.getClient(clientSession)
        if (client != null) {
            readyConnections++
            continue
        }

        underlyingConnections++
    }

    // A tile is drawn only for a non-zero count, so an empty collection gives an empty row.
    // Example: two ready links, one failed and one with no client connection give a green tile
    // showing 2 and a red tile showing 1.
    HorizontalZebra(1.unit) {
        if (readyConnections > 0) {
            Tile(
                modifier = Modifier.fillMaxWidth(),
                backgroundColor = CrystalPalette.Statuses.greenBackground.current,
            ) {
                ConnectionStatus(
                    CrystalPalette.Statuses.greenText.current,
                    CrystalPalette.Statuses.greenBackground.current,
                    "ready",
                    icon = { iconSize ->
                        Text(
                            modifier = Modifier.size(iconSize).wrapContentHeight(),
                            text = readyConnections.toString(),
                            color = Forced.Primary,
                            fontSize = toSp(iconSize)
                        )
                    },
                    labelName = "connected",
                )
            }
        }

        if (underlyingConnections > 0) {
            Tile(
                modifier = Modifier.fillMaxWidth(),
                backgroundColor = CrystalPalette.Statuses.orangeBackground.current,
            ) {
                ConnectionStatus(
                    CrystalPalette.Statuses.orangeText.current,
                    CrystalPalette.Statuses.orangeBackground.current,
                    "ready",
                    icon = { iconSize ->
                        Text(
                            modifier = Modifier.size(iconSize).wrapContentHeight(),
                            text = underlyingConnections.toString(),
                            color = Forced.Primary,
                            fontSize = toSp(iconSize)
                        )
                    },
                    labelName = "pending",
                )
            }
        }

        if (errorConnections > 0) {
            Tile(
                modifier = Modifier.fillMaxWidth(),
                backgroundColor = CrystalPalette.Statuses.redBackground.current,
            ) {
                ConnectionStatus(
                    CrystalPalette.Statuses.redText.current,
                    CrystalPalette.Statuses.redBackground.current,
                    "ready",
                    icon = { iconSize ->
                        Text(
                            modifier = Modifier.size(iconSize).wrapContentHeight(),
                            text = errorConnections.toString(),
                            color = Forced.Primary,
                            fontSize = toSp(iconSize)
                        )
                    },
                    labelName = "failed",
                )
            }
        }
    }
}

@Composable
private fun <T> ((T) -> Unit).andThenGoBack(): ((T) -> Unit) {
    // The navigator is read from the composition here, so this extension must be called while
    // composing, not inside the returned lambda.
    val navigator = LocalNavigator.current
    return {
        // The wrapped action runs first; navigation to "mcp" happens only after it returns, and
        // not at all if it throws.
        this.invoke(it)
        navigator.navigate(Screen.RhizomeBacked(route = "mcp"))
    }
}

private fun UserMcpServer.connectionsState(): ServerConnectionsState {
    val links = McpHostServerLink.hostServerLinks(this)

    // The order of the branches sets precedence: any error beats any connecting link, and
    // Connected reports the total link count. Example: three links with one connecting and none
    // failed give Connecting. No links give Disconnected.
    return when {
        links.any(McpHostServerLink::isError) -> ServerConnectionsState.Error
        links.any(McpHostServerLink::isConnecting) -> ServerConnectionsState.Connecting
        links.isNotEmpty() -> ServerConnectionsState.Connected(links.size)
        else -> ServerConnectionsState.Disconnected
    }
}

private fun McpHostServerLink.isConnecting(): Boolean {
    // A link that carries its own error is reported by isError, so it is never also connecting.
    if (error != null) {
        return false
    }
    // No client connection yet means the link is still being set up.
    val clientSession = clientConnection ?: return true
    return clientSession.error == null && McpClient.getClient(clientSession) == null
}

private fun McpHostServerLink.isError(): Boolean = error != null || clientConnection?.error != null

private fun McpHostServerLink.clientPresentation(): McpHostPresentation {
    // Falls back from the host's own presentation to the protocol client's name and version, then
    // to "Unknown".
    return host.presentation
        ?: host.protocolClientPresentation
        ?: McpHostPresentation("Unknown")
}

private val McpHost.protocolClientPresentation: McpHostPresentation?
    get() {
        // Gives null when the host has no server session or the session has no client version.
        val mcpSession = McpServerSession.serverSession(this)?.session
        val protocolClient = mcpSession?.clientVersion
        return protocolClient?.let { McpHostPresentation("${it.name} ${it.version}") }
    }

@Composable
private fun StdioTemplateShortCardAddButton(onAdd: () -> Unit) {
    val i18n = LocalI18n.current
    Button(
        text = i18n.tr("Add"),
        onClick = onAdd,
    )
}

@Composable
private fun HttpTemplateShortCardLoginButton(i18n: I18n, onLogin: () -> Unit) {
    Button(
        text = i18n.tr("Login in Browser"),
        onClick = onLogin,
    )
}

@Composable
private fun StdioTemplateFullCardContent(templateConfig: McpServerTemplateConfig.Stdio, templateId: String) {
    // The changeDatabase lambda runs with the database context as receiver and gets the edited
    // config. It then creates the stdio server for this template before andThenGoBack navigates
    // away.
    StdioTemplateEditingPanel(
        templateConfig.parameters,
        changeDatabase { config ->
            UserMcpServer.newStdio(this, templateId, null, config)
        }.andThenGoBack()
    )
}

@Composable
private fun HttpTemplateFullCardContent(templateId: String) {
    HttpTemplateEditingPanel(
        onCreate = changeDatabase { secureToken: String? ->
            val userServer = UserMcpServer.newRemote(this, templateId, null)
            // A provided token becomes access-token auth; a null token means the server is
            // registered as unsecured.
            val authRequest = if (secureToken != null) {
                RemoteServerRequestedAuth.AccessToken(secureToken)
            } else {
                RemoteServerRequestedAuth.Unsecured
            }
            RemoteServerAuthRequest.new(userServer, authRequest)
        }.andThenGoBack()
    )
}
