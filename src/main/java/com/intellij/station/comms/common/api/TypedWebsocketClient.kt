package com.intellij.station.comms.common.api

import kotlinx.coroutines.channels.ReceiveChannel

/**
 * One end of a station websocket: the messages the other end sends, and a way to answer. The
 * channel closes when the socket does.
 */
interface TypedWebsocketClient<Incoming : Any, Outgoing : Any> {
  val incomingMessages: ReceiveChannel<Incoming>

  suspend fun send(message: Outgoing)

  suspend fun close()
}
