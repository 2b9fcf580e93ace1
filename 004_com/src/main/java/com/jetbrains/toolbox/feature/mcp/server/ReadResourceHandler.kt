/*
 * Adapts a resource-read request to readResource with the session and request, suspending while it
 * runs; the extra context is never used.
 */
package com.jetbrains.toolbox.feature.mcp.server

import io.modelcontextprotocol.kotlin.sdk.ReadResourceRequest
import io.modelcontextprotocol.kotlin.sdk.RequestResult
import io.modelcontextprotocol.kotlin.sdk.shared.RequestHandlerExtra

internal suspend fun readResourceHandler(
    serverSession: McpServerSession,
    request: ReadResourceRequest,
    extra: RequestHandlerExtra,
): RequestResult = readResource(serverSession, request)
