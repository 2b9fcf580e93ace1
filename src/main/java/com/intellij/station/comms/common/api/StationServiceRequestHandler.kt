package com.intellij.station.comms.common.api

import kotlinx.coroutines.CoroutineScope

/**
 * Serves one station endpoint, the one of its [metaInfo].
 */
sealed interface StationServiceRequestHandler<Request : Any, Response : Any> {
  val metaInfo: ServiceMetaInfo<Request, Response>
}

/**
 * Answers each request to its endpoint with one response.
 */
interface StationRestRequestHandler<Request : Any, Response : Any> : StationServiceRequestHandler<Request, Response> {
  suspend fun handle(request: Request, context: HttpContext): Response
}

/**
 * Talks to each websocket opened on its endpoint; [connected] starts that talk in [clientScope],
 * which ends with the socket.
 */
interface StationWebsocketRequestHandler<Request : Any, Response : Any> : StationServiceRequestHandler<Request, Response> {
  fun connected(clientScope: CoroutineScope, client: TypedWebsocketClient<Request, Response>, context: HttpContext)
}
