/*
 * Pairs one tool with the McpClient entity that offers it.
 */
package com.jetbrains.toolbox.feature.mcp.client

import io.modelcontextprotocol.kotlin.sdk.Tool

class McpClientTool(val client: McpClient, val tool: Tool)
