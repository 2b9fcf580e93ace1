package com.jetbrains.toolbox.feature.mcp.client

import io.modelcontextprotocol.kotlin.sdk.CallToolRequest
import io.modelcontextprotocol.kotlin.sdk.CallToolResultBase
import io.modelcontextprotocol.kotlin.sdk.Tool

class McpClientTool internal constructor(
    val client: McpClient,
    val tool: Tool,
) {
    /**
     * The request's name is replaced with tool.name, so a call always reaches the wrapped tool.
     */
    suspend fun callTool(request: CallToolRequest): CallToolResultBase = client.client.callTool(
        request.copy(name = tool.name)
    )
}
