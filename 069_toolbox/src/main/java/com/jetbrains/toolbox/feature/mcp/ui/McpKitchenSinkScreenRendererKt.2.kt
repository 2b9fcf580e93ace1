/*
 * Renders parts of one row of the MCP kitchen sink screen and applies user-server edits through a
 * caller-supplied ChangeScope. Each composable extends RowScope, so it emits its texts as siblings
 * inside the caller's row. The stdio helpers accept the general config type and cast it
 * themselves, so the caller must choose the helper that matches the config's actual subtype. A
 * mismatch throws ClassCastException.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.feature.mcp.config.UserMcpConfigArgument
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServerConfig
import com.jetbrains.toolbox.feature.mcp.host.McpHostServerLink
import com.jetbrains.toolbox.feature.mcp.server.McpServer
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

// Helpers of the MCP kitchen sink screen: they delete or toggle a user server, show its stdio
// working directory, command line and arguments, and report the host connection status.

private fun deleteServer(userServer: UserMcpServer, changeScope: ChangeScope) {
    changeScope.delete(userServer)
}

private fun setServerActive(userServer: UserMcpServer, changeScope: ChangeScope, active: Boolean) {
    userServer.setActive(changeScope, active)
}

@Composable
private fun RowScope.stdioTemplateWorkingDirectory(userServerConfig: UserMcpServerConfig) {
    Text("Working directory:")
    // This cast succeeds only for StdioTemplateConfig; any other subtype throws here.
    Argument((userServerConfig as UserMcpServerConfig.StdioTemplateConfig).workingDirectory)
}

@Composable
private fun RowScope.argumentList(parameterName: String, argumentValues: List<UserMcpConfigArgument>) {
    Text("$parameterName = ", fontFamily = FontFamily.Monospace)
    // The label stays on the row, while the values stack in a column indented by 1 unit, with 1
    // unit between them. An empty list leaves only the label visible.
    VerticalZebra(1.unit, Modifier.padding(start = 1.unit)) {
        for (argumentValue in argumentValues) {
            Argument(argumentValue)
        }
    }
}

@Composable
private fun RowScope.stdioWorkingDirectory(userServerConfig: UserMcpServerConfig) {
    Text("Working directory:")
    // Unlike the template variant above, this requires a StdioConfig.
    Argument((userServerConfig as UserMcpServerConfig.StdioConfig).workingDirectory)
}

@Composable
private fun RowScope.stdioCommandLine(userServerConfig: UserMcpServerConfig) {
    Text("Command line:")
    Text((userServerConfig as UserMcpServerConfig.StdioConfig).command, fontFamily = FontFamily.Monospace)

    // The arguments follow the command in the same row, in list order. With no args, only the
    // command is shown.
    for (argument in (userServerConfig as UserMcpServerConfig.StdioConfig).args) {
        Argument(argument)
    }
}

@Composable
private fun RowScope.namedArgument(name: String, value: UserMcpConfigArgument) {
    Text("$name =", fontFamily = FontFamily.Monospace)
    Argument(value)
}

@Composable
private fun RowScope.hostLinkStatus(hostLink: McpHostServerLink) {
    val clientConnection = hostLink.clientConnection
    // When a client connection exists, its state and message are shown and the link's own error is
    // not. Without a connection, the link's error is shown, or "Configuring..." if there is none.
    if (clientConnection != null) {
        Text("Connection: " + clientConnection.connectionState)
        val errorMessage = clientConnection.errorMessage
        if (errorMessage != null) {
            // The 1-unit gap is added only when there is an error message to separate from the
            // state.
            Spacer(Modifier.width(1.unit))
            Text(errorMessage)
        }
    } else {
        val error = hostLink.error
        if (error != null) {
            Text("Configuration: $error")
        } else {
            Text("Configuring...")
        }
    }

    // The project id, client version and proxy tag are appended after the status whichever branch
    // ran above.
    val host = hostLink.host
    val projectId = host.projectId
    if (projectId != null) {
        Text(projectId)
    }

    // If no server is found for this host, neither the version nor the proxy tag is shown.
    val server = McpServer.server(host)
    if (server != null) {
        val clientVersion = server.server.clientVersion
        if (clientVersion != null) {
            Text("${clientVersion.name} ${clientVersion.version}")
        }

        if (server.isStdioProxy) {
            Text("(proxy)")
        }
    }
}
