/*
 * Groups a client with its display title and the tools it offers.
 */
package com.jetbrains.toolbox.feature.mcp.llm

import com.jetbrains.toolbox.feature.mcp.client.McpClient

import io.modelcontextprotocol.kotlin.sdk.types.Tool

internal data class McpClientData(
  val title: String,
  val client: McpClient,
  val tools: List<Tool>,
)
