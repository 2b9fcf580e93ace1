/*
 * Accepts websocket connections on the client-link path and ties each one to the connection handle
 * named by its uid query parameter. It returns a handler that bridges the socket and that handle,
 * or null when the uid is missing or unknown.
 */
package com.jetbrains.toolbox.jbclient.clientLink.websocket

import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandleManager
import com.jetbrains.toolbox.network.httpServer.websocket.WebsocketClientFactory
import com.jetbrains.toolbox.network.httpServer.websocket.WebsocketOutlet
import com.jetbrains.toolbox.network.httpServer.websocket.WebsocketReceiver
import java.net.URI
import org.tinylog.kotlin.Logger

class ClientLinkWebsocketClientFactory(private val handleManager: JBClientConnectionHandleManager) : WebsocketClientFactory {
  override val path = "/gateway/clientLink"
  override fun get(uri: URI, queryParams: Map<String, List<String>>, outlet: WebsocketOutlet): WebsocketReceiver? {
    Logger.info("Got connection from client on uri: $uri")
    // If the uid parameter is repeated, only its first value is used.
    val uid = queryParams["uid"]?.firstOrNull()

    if (uid == null) {
      Logger.warn("Client connected without uid.")
      return null
    }

    val handle = handleManager.getConnectionHandle(uid)
    if (handle == null) {
      Logger.warn("Client connected with unknown uid")
      return null
    }

    return ClientLinkWebsocketHandler(outlet, handle)
  }
}
