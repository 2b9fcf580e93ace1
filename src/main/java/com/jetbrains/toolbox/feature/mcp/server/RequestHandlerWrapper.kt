/*
 * Stores a handler together with its request and extra arguments, so the call can run later inside
 * a coroutine scope through invoke.
 */
package com.jetbrains.toolbox.feature.mcp.server

import io.modelcontextprotocol.kotlin.sdk.shared.RequestHandlerExtra
import kotlinx.coroutines.CoroutineScope

class RequestHandlerWrapper(
    private val base: suspend (Any?, RequestHandlerExtra) -> Any?,
    private val request: Any?,
    private val extra: RequestHandlerExtra,
) {
  public suspend fun invoke(scope: CoroutineScope): Any? = base(request, extra)
}
