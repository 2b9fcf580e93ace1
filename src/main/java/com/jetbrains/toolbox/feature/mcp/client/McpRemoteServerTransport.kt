package com.jetbrains.toolbox.feature.mcp.client

import kotlinx.serialization.Serializable

/**
 * How a remote MCP server is reached: the streamable HTTP transport or the older HTTP+SSE one.
 */
@Serializable
enum class McpRemoteServerTransport {
  SHTTP,
  SSE,
}
