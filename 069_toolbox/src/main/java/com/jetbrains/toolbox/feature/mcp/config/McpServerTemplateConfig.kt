/*
 * Describes an MCP server template as either a stdio server with user config parameters or a
 * remote server reached by URL over a transport.
 */
package com.jetbrains.toolbox.feature.mcp.config

import com.jetbrains.toolbox.feature.mcp.client.McpRemoteServerTransport
import com.jetbrains.toolbox.feature.mcp.dxt.DxtStdioServerConfig
import com.jetbrains.toolbox.feature.mcp.dxt.DxtUserConfigParameter

/**
 * Sealed, so a when over it must cover exactly Stdio and Remote.
 */
sealed interface McpServerTemplateConfig {
  class Stdio(
    val parameters: Map<String, DxtUserConfigParameter>,
    val config: DxtStdioServerConfig,
  ) : McpServerTemplateConfig

  class Remote(
    val url: String,
    val transport: McpRemoteServerTransport,
    val patUrl: String?,
    val xGateProxy: Boolean,
  ) : McpServerTemplateConfig
}
