/*
 * Answers a list-resources request by calling resourceList with only the held server session, so
 * none of the request's fields reach it.
 */
package com.jetbrains.toolbox.feature.mcp.server

import io.modelcontextprotocol.kotlin.sdk.shared.RequestHandlerExtra
import io.modelcontextprotocol.kotlin.sdk.types.ListResourcesRequest
import io.modelcontextprotocol.kotlin.sdk.types.RequestResult

class ResourceListHandler(private val serverSession: McpServerSession) {
  public suspend fun invoke(request: ListResourcesRequest, extra: RequestHandlerExtra): RequestResult =
      resourceList(serverSession)
}
