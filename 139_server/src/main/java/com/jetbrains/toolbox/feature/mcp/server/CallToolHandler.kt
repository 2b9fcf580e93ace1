/*
 * Adapts a tool-call request to a suspend invoke that hands the held server session and the
 * request to callTool and returns its result.
 */
package com.jetbrains.toolbox.feature.mcp.server

import io.modelcontextprotocol.kotlin.sdk.shared.RequestHandlerExtra
import io.modelcontextprotocol.kotlin.sdk.types.CallToolRequest
import io.modelcontextprotocol.kotlin.sdk.types.RequestResult

class CallToolHandler(private val serverSession: McpServerSession) {
  public suspend fun invoke(request: CallToolRequest, extra: RequestHandlerExtra): RequestResult =
      callTool(serverSession, request)
}
