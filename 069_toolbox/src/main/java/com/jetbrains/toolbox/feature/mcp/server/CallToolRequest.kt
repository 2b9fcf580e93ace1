/*
 * Forwards a call-tool request and its server entity to callTool; the handler's extra argument is
 * not passed on.
 */
package com.jetbrains.toolbox.feature.mcp.server

import io.modelcontextprotocol.kotlin.sdk.CallToolRequest
import io.modelcontextprotocol.kotlin.sdk.RequestResult
import io.modelcontextprotocol.kotlin.sdk.shared.RequestHandlerExtra

private suspend fun callToolRequest(serverEntity: McpServer, request: CallToolRequest, extra: RequestHandlerExtra): RequestResult = callTool(serverEntity, request)
