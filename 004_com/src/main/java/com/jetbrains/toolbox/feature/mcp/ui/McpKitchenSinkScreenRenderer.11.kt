/*
 * Renders status text for one host's server link and a button row that drives remote
 * authentication for a user server. The host-link details show configuration, connection and
 * error-output state, then the host's project id, client version and proxy marker. The auth row's
 * button runs a database change built from the request seen at composition, so clicking it toggles
 * between starting a login and dropping a pending one.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.feature.mcp.client.McpClient
import com.jetbrains.toolbox.feature.mcp.config.RemoteServerAuthRequest
import com.jetbrains.toolbox.feature.mcp.config.RemoteServerRequestedAuth
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.feature.mcp.host.McpHostServerLink
import com.jetbrains.toolbox.feature.mcp.server.McpServerSession
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.geometry.unit

// Helpers of the MCP kitchen-sink screen: the status row of a host link and the
// remote authentication row with its database change.
@Composable
private fun RowScope.McpHostLinkDetails(hostLink: McpHostServerLink) {
    hostLink.clientConnection.let { clientConnection ->
        if (clientConnection == null) {
            // Text returns Unit, so once an error exists the let result is non-null and the elvis
            // falls back to "Configuring..." only when there is no error.
            hostLink.error?.let { error ->
                Text("Configuration: $error")
            } ?: Text("Configuring...")
        } else {
            Column {
                val error = clientConnection.error
                // A connection error takes priority over a live client; a connection with neither
                // is reported as still connecting.
                if (error != null) {
                    Text("Connection: $error")
                } else if (McpClient.getClient(clientConnection) != null) {
                    Text("Connection: Connected")
                } else {
                    Text("Connection: Connecting")
                }
                clientConnection.errorOutput?.let { errorOutput ->
                    Text(
                        errorOutput.asString(),
                        modifier = Modifier.padding(start = 3.unit),
                        fontFamily = FontFamily.Monospace
                    )
                }
            }
        }
    }

    val host = hostLink.host
    host.projectId?.let { Text(it) }
    // Session details appear only when the host has a server session, and the version and proxy
    // marker are each shown independently.
    McpServerSession.serverSession(host)?.let { serverSession ->
        serverSession.session.clientVersion?.let { version ->
            Text("${version.name} ${version.version}")
        }
        if (serverSession.isStdioProxy()) {
            Text("(proxy)")
        }
    }
}

@Composable
private fun RowScope.RemoteAuthConfigRow(
    buttonText: String,
    currentAuthRequest: RemoteServerAuthRequest?,
    userServer: UserMcpServer
) {
    Button(
        buttonText,
        small = true,
        onClick = changeDatabase { changeRemoteAuth(currentAuthRequest, userServer) },
    )

    // Showing the last failure beside the button tells the user that clicking will retry rather
    // than cancel.
    currentAuthRequest?.error?.let {
        Text("Last try: $it")
    }
}

// Drops the current request; a new OAuth request is made when there was none or the last one failed.
private fun ChangeScope.changeRemoteAuth(currentAuthRequest: RemoteServerAuthRequest?, userServer: UserMcpServer) {
    // This is read before the delete. A failed request is deleted and replaced, a pending one is
    // only deleted, and null just creates one.
    val login = currentAuthRequest == null || currentAuthRequest.error != null
    if (currentAuthRequest != null) {
        delete(currentAuthRequest)
    }
    if (login) {
        RemoteServerAuthRequest.new(
            userServer,
            RemoteServerRequestedAuth.OAuth
        )
    }
}
