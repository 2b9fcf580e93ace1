/*
 * Adapts callTool into the MCP SDK's tool-call handler signature for one server entity.
 */
package com.jetbrains.toolbox.feature.mcp.server

import io.modelcontextprotocol.kotlin.sdk.CallToolRequest
import io.modelcontextprotocol.kotlin.sdk.RequestResult
import io.modelcontextprotocol.kotlin.sdk.shared.RequestHandlerExtra

/**
 * The request extra argument is ignored.
 */
internal fun callToolHandler(serverEntity: McpServer): suspend (CallToolRequest, RequestHandlerExtra) -> RequestResult = { request, _ ->
    callTool(serverEntity, request)
}
