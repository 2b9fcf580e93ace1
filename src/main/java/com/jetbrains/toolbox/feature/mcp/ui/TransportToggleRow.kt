/*
 * Shows a two-option toggle group inside a row that switches a remote MCP server's transport
 * between Streamable HTTP and SSE. The choice is written into the caller's state.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.jetbrains.toolbox.feature.mcp.client.McpRemoteServerTransport

import org.jetbrains.crystal.ToggleButtonGroup
import org.jetbrains.crystal.ToggleButtonItem

@Composable
fun RowScope.TransportToggleRow(transport: MutableState<McpRemoteServerTransport>) {
  // selected reads transport.value, so the group re-renders when the value changes. The onChange
  // lambda is remembered without keys, so it stays bound to the holder passed on first
  // composition.
  ToggleButtonGroup(
    values = listOf(
      ToggleButtonItem<McpRemoteServerTransport>(
        value = McpRemoteServerTransport.SHTTP,
        text = "Streamable HTTP",
      ),
      ToggleButtonItem<McpRemoteServerTransport>(
        value = McpRemoteServerTransport.SSE,
        text = "SSE",
      ),
    ),
    selected = transport.value,
    onChange = remember { { newFilter: McpRemoteServerTransport -> transport.value = newFilter } },
  )
}
