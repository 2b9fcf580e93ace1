/*
 * Serializable settings for a stdio MCP server: a name, a command, one argument string and
 * environment variables.
 */
package com.jetbrains.toolbox.feature.mcp.station.comms

import kotlinx.serialization.Serializable

@Serializable
class StdioMcpServerConfig(
  private val name: String,
  private val command: String,
  private val args: String,
  private val env: Map<String, String>,
) : McpServerConfig
