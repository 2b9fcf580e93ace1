/*
 * Adapts toolList into the MCP SDK's list-tools handler signature for one server entity.
 */
package com.jetbrains.toolbox.feature.mcp.server

import io.modelcontextprotocol.kotlin.sdk.ListToolsRequest
import io.modelcontextprotocol.kotlin.sdk.RequestResult
import io.modelcontextprotocol.kotlin.sdk.shared.RequestHandlerExtra

/**
 * Both arguments are ignored, so every call answers from toolList for the captured server.
 */
internal fun listToolsHandler(serverEntity: McpServer): suspend (ListToolsRequest, RequestHandlerExtra) -> RequestResult = { _, _ ->
    toolList(serverEntity)
}
