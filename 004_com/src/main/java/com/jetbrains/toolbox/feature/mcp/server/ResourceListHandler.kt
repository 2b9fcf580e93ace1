/*
 * Answers a list-resources request from the session alone via resourceList, ignoring both request
 * and extra, without suspending.
 */
package com.jetbrains.toolbox.feature.mcp.server

import io.modelcontextprotocol.kotlin.sdk.ListResourcesRequest
import io.modelcontextprotocol.kotlin.sdk.RequestResult
import io.modelcontextprotocol.kotlin.sdk.shared.RequestHandlerExtra

internal fun resourceListHandler(
    serverSession: McpServerSession,
    request: ListResourcesRequest,
    extra: RequestHandlerExtra,
): RequestResult = resourceList(serverSession)
