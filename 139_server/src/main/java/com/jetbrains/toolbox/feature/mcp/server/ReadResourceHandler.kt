/*
 * Adapts a read-resource request to a suspend invoke that hands the held server session and the
 * request to readResource and returns its result.
 */
package com.jetbrains.toolbox.feature.mcp.server

import io.modelcontextprotocol.kotlin.sdk.shared.RequestHandlerExtra
import io.modelcontextprotocol.kotlin.sdk.types.ReadResourceRequest
import io.modelcontextprotocol.kotlin.sdk.types.RequestResult

class ReadResourceHandler(private val serverSession: McpServerSession) {
  public suspend fun invoke(request: ReadResourceRequest, extra: RequestHandlerExtra): RequestResult =
      readResource(serverSession, request)
}
