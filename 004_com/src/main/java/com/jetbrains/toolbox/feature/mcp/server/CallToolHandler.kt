/*
 * Adapts a tool-call request to callTool, passing only the session and request; the extra handler
 * context is never used.
 */
package com.jetbrains.toolbox.feature.mcp.server

import io.modelcontextprotocol.kotlin.sdk.CallToolRequest
import io.modelcontextprotocol.kotlin.sdk.RequestResult
import io.modelcontextprotocol.kotlin.sdk.shared.RequestHandlerExtra

internal suspend fun callToolHandler(
    serverSession: McpServerSession,
    request: CallToolRequest,
    extra: RequestHandlerExtra,
): RequestResult = callTool(serverSession, request)
