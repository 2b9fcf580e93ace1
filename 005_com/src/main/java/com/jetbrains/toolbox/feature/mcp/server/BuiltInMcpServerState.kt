/*
 * Models the built-in MCP server's status as offline, online, or failed with an error message.
 */
package com.jetbrains.toolbox.feature.mcp.server

sealed interface BuiltInMcpServerState {
    data object Offline : BuiltInMcpServerState
    data object Online : BuiltInMcpServerState
    data class Error(val exceptionMessage: String) : BuiltInMcpServerState
}
