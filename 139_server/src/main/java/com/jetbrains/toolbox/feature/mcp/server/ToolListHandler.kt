/*
 * Answers a list-tools request by calling toolList with only the held server session, so none of
 * the request's fields reach it.
 */
package com.jetbrains.toolbox.feature.mcp.server

import io.modelcontextprotocol.kotlin.sdk.shared.RequestHandlerExtra
import io.modelcontextprotocol.kotlin.sdk.types.ListToolsRequest
import io.modelcontextprotocol.kotlin.sdk.types.RequestResult

class ToolListHandler(private val serverSession: McpServerSession) {
  public suspend fun invoke(request: ListToolsRequest, extra: RequestHandlerExtra): RequestResult =
      toolList(serverSession)
}
