package com.jetbrains.toolbox.feature.mcp.ui

/**
 * How the connections of a configured MCP server stand, over all hosts that use it.
 */
sealed interface ServerConnectionsState {
  /** [count] hosts are connected. */
  data class Connected(val count: Int) : ServerConnectionsState

  data object Connecting : ServerConnectionsState

  data object Error : ServerConnectionsState

  data object Disconnected : ServerConnectionsState
}
