/*
 * Answers a read-resource request by passing the server entity and the request to readResource;
 * extra is not forwarded.
 */
package com.jetbrains.toolbox.feature.mcp.server

import io.modelcontextprotocol.kotlin.sdk.ReadResourceRequest
import io.modelcontextprotocol.kotlin.sdk.RequestResult
import io.modelcontextprotocol.kotlin.sdk.shared.RequestHandlerExtra

private suspend fun readResourceRequest(serverEntity: McpServer, request: ReadResourceRequest, extra: RequestHandlerExtra): RequestResult = readResource(serverEntity, request)
