/*
 * Binds one Tool to its McpClient and forwards tool calls through that client's SDK Client.
 */
package com.jetbrains.toolbox.feature.mcp.client

import io.modelcontextprotocol.kotlin.sdk.types.CallToolRequest
import io.modelcontextprotocol.kotlin.sdk.types.CallToolResult
import io.modelcontextprotocol.kotlin.sdk.types.Tool

class McpClientTool internal constructor(
    val client: McpClient,
    val tool: Tool,
) {
    /**
     * The request's name is overwritten with tool.name, so the call always targets this tool
     * whatever name the caller set.
     */
    suspend fun callTool(request: CallToolRequest): CallToolResult = client.client.callTool(
        request.copy(params = request.params.copy(name = tool.name))
    )
}
