/*
 * Calls a suspending base handler with request and extra unchanged and returns its untyped result.
 */
package com.jetbrains.toolbox.feature.mcp.server

import io.modelcontextprotocol.kotlin.sdk.shared.RequestHandlerExtra

internal suspend fun invokeBaseHandler(
    base: suspend (Any, RequestHandlerExtra) -> Any,
    request: Any,
    extra: RequestHandlerExtra,
): Any = base(request, extra)
