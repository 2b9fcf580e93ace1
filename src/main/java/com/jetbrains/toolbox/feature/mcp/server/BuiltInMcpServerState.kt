package com.jetbrains.toolbox.feature.mcp.server

/**
 * State of the builtin MCP server.
 */
sealed interface BuiltInMcpServerState {
    /**
     * MCP server is offline.
     */
    data object Offline : BuiltInMcpServerState

    /**
     * MCP server is online.
     */
    data object Online : BuiltInMcpServerState

    /**
     * MCP server failed with the given exception message.
     */
    data class Error(val exceptionMessage: String) : BuiltInMcpServerState
}
