package com.intellij.station.comms.services

import com.intellij.station.comms.common.api.HttpContext
import com.intellij.station.comms.common.api.StationRestRequestHandler
import com.intellij.station.comms.common.api.StationWebsocketRequestHandler
import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.jetbrains.toolbox.station.comms.services.getIdeIdOrThrow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A REST endpoint that only connected IDEs may call: the calling IDE is found by the id header
 * (403 when it is not connected) and handed to [handle].
 */
abstract class StationRestServiceHandler<Request : Any, Response : Any>(
  private val discoveryService: DiscoveryService,
) : StationRestRequestHandler<Request, Response> {
  abstract suspend fun handle(request: Request, fromIde: IdeConnection): Response

  override suspend fun handle(request: Request, context: HttpContext): Response =
    handle(request, context.getIdeIdOrThrow(discoveryService))
}

/**
 * A websocket endpoint that only connected IDEs may open; the socket of an unknown IDE is closed.
 */
abstract class StationWebsocketServiceHandler<Request : Any, Response : Any>(
  private val discoveryService: DiscoveryService,
) : StationWebsocketRequestHandler<Request, Response> {
  abstract fun connected(clientScope: CoroutineScope, client: TypedWebsocketClient<Request, Response>, fromIde: IdeConnection)

  override fun connected(clientScope: CoroutineScope, client: TypedWebsocketClient<Request, Response>, context: HttpContext) {
    clientScope.launch {
      val ide = try {
        context.getIdeIdOrThrow(discoveryService)
      } catch (e: Exception) {
        client.close()
        throw e
      }
      connected(clientScope, client, ide)
    }
  }
}
