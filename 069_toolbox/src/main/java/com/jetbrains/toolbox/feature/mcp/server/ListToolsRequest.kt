/*
 * Answers a list-tools request with toolList for the server entity; the request and extra
 * arguments do not affect it.
 */
package com.jetbrains.toolbox.feature.mcp.server

import io.modelcontextprotocol.kotlin.sdk.ListToolsRequest
import io.modelcontextprotocol.kotlin.sdk.RequestResult
import io.modelcontextprotocol.kotlin.sdk.shared.RequestHandlerExtra

private suspend fun listToolsRequest(
  serverEntity: McpServer,
  request: ListToolsRequest,
  extra: RequestHandlerExtra
): RequestResult = toolList(serverEntity)
