/*
 * Lists the three states a connection can be in, and new connections start as Connecting.
 */
package com.jetbrains.toolbox.feature.mcp.client

sealed interface McpClientConnectionState {
  data object Connecting : McpClientConnectionState
  data object Connected : McpClientConnectionState
  data object Error : McpClientConnectionState
}
