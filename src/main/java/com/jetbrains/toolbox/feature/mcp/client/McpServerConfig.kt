/*
 * Describes an MCP server to reach: a remote URL with transport and optional token, or a local
 * command setup.
 */
package com.jetbrains.toolbox.feature.mcp.client

sealed interface McpServerConfig {

  class Remote(
    val url: String, val transport: McpRemoteServerTransport, val authToken: String?,
  ) : McpServerConfig

  class Stdio(
    val workingDirectory: String?,
    val command: String,
    val args: List<String>,
    val env: Map<String, String>,
  ) : McpServerConfig
}
