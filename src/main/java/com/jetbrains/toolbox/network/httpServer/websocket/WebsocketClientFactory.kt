package com.jetbrains.toolbox.network.httpServer.websocket

import java.net.URI

/**
 * Serves the WebSocket clients that connect on [path]: gives the receiver for a connection, or null
 * to refuse it.
 */
interface WebsocketClientFactory {
  val path: String

  fun get(uri: URI, queryParams: Map<String, List<String>>, outlet: WebsocketOutlet): WebsocketReceiver?
}
