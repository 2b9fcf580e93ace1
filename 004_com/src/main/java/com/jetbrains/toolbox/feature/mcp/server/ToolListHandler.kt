/*
 * Answers a list-tools request from the session alone via toolList, ignoring request and extra,
 * without suspending.
 */
package com.jetbrains.toolbox.feature.mcp.server

import io.modelcontextprotocol.kotlin.sdk.ListToolsRequest
import io.modelcontextprotocol.kotlin.sdk.RequestResult
import io.modelcontextprotocol.kotlin.sdk.shared.RequestHandlerExtra

internal fun toolListHandler(
    serverSession: McpServerSession,
    request: ListToolsRequest,
    extra: RequestHandlerExtra,
): RequestResult = toolList(serverSession)
