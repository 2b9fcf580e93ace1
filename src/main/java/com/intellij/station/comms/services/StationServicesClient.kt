package com.intellij.station.comms.services

import com.intellij.station.comms.common.api.ServiceMetaInfo
import com.intellij.station.comms.common.api.TypedWebsocketClient

/**
 * Calls the endpoints an IDE serves on its own station socket.
 */
interface StationServicesClientToIde {
  val ideConnection: IdeConnection

  suspend fun <Request : Any, Response : Any> request(metaInfo: ServiceMetaInfo<Request, Response>, request: Request): Response

  suspend fun <Request : Any, Response : Any> websocket(metaInfo: ServiceMetaInfo<Request, Response>): TypedWebsocketClient<Response, Request>
}

/**
 * Gives a client for each connected IDE.
 */
interface StationServicesClientProvider {
  fun clientFor(connection: IdeConnection): StationServicesClientToIde
}
