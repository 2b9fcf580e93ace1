/*
 * Answers a list-resources request with resourceList for the server entity; neither the request
 * nor extra affects the result.
 */
package com.jetbrains.toolbox.feature.mcp.server

import io.modelcontextprotocol.kotlin.sdk.ListResourcesRequest
import io.modelcontextprotocol.kotlin.sdk.RequestResult
import io.modelcontextprotocol.kotlin.sdk.shared.RequestHandlerExtra

private suspend fun listResourcesRequest(serverEntity: McpServer, it: ListResourcesRequest, extra: RequestHandlerExtra): RequestResult = resourceList(serverEntity)
