/*
 * Private helpers for an MCP server screen. Two of them change a server inside a rhizomedb
 * ChangeScope by deleting it or setting it active, and the rest are Composable row bodies that
 * show labels next to argument values through Argument. The row helpers cast the config to one
 * subtype, so callers must pass a matching config.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.feature.mcp.config.UserMcpConfigArgument
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServerConfig
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

private fun deleteServer(userServer: UserMcpServer, changeScope: ChangeScope) {
    changeScope.delete(userServer)
}

/** Enable or disable the server */
private fun setServerActive(userServer: UserMcpServer, changeScope: ChangeScope, active: Boolean) {
    // with(userServer) makes userServer an implicit receiver, so setActive can be resolved on
    // changeScope.
    with(userServer) { changeScope.setActive(active) }
}

@Composable
private fun RowScope.stdioTemplateWorkingDirectoryRow(userServerConfig: UserMcpServerConfig) {
    Text("Working directory:")
    // The cast throws ClassCastException if the config is not a StdioTemplateConfig.
    Argument((userServerConfig as UserMcpServerConfig.StdioTemplateConfig).workingDirectory)
}

@Composable
private fun RowScope.argumentValuesRow(
    parameterName: String,
    argumentValues: List<UserMcpConfigArgument>,
) {
    Text("$parameterName = ", fontFamily = FontFamily.Monospace)
    VerticalZebra(1.unit, Modifier.padding(start = 1.unit)) {
        // An empty list leaves only the label and an empty stack.
        for (argumentValue in argumentValues) {
            Argument(argumentValue)
        }
    }
}

@Composable
private fun RowScope.stdioWorkingDirectoryRow(userServerConfig: UserMcpServerConfig) {
    Text("Working directory:")
    Argument((userServerConfig as UserMcpServerConfig.StdioConfig).workingDirectory)
}

@Composable
private fun RowScope.commandLineRow(userServerConfig: UserMcpServerConfig) {
    Text("Command line:")
    Text((userServerConfig as UserMcpServerConfig.StdioConfig).command, fontFamily = FontFamily.Monospace)
    // The cast on the line above smart-casts userServerConfig, so args is read without a second
    // cast.
    for (argument in userServerConfig.args) {
        Argument(argument)
    }
}

@Composable
private fun RowScope.argumentRow(name: String, value: UserMcpConfigArgument) {
    Text("$name =", fontFamily = FontFamily.Monospace)
    Argument(value)
}
