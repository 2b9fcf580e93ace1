/*
 * Describes a server either as a local command launch or as a URL with an optional token.
 */
package com.jetbrains.toolbox.feature.mcp.client

sealed interface McpServerConfig {
  class Stdio(
    val command: String,
    val args: List<String>,
    val env: Map<String, String>
  ) : McpServerConfig

  class Remote(val url: String, val authToken: String?) : McpServerConfig
}
