/*
 * Decodes each text frame arriving through the WebsocketReceiver callback from JSON into a
 * ClientToGtwMessage.
 */
package com.jetbrains.toolbox.jbclient.clientLink.websocket

import com.intellij.remoteDev.thinClientLink.ClientToGtwMessage
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.jbclient.clientLink.ClientMessageReceiver
import com.jetbrains.toolbox.network.httpServer.websocket.WebsocketOutlet
import com.jetbrains.toolbox.network.httpServer.websocket.WebsocketReceiver

/**
 * The outlet and ClientMessageReceiver are fixed at construction; receive is called once per
 * incoming message.
 */
class ClientLinkWebsocketHandler(private val outlet: WebsocketOutlet, private val receiver: ClientMessageReceiver) :
  WebsocketReceiver {
  /**
   * Uses the shared jsonx configuration with the ClientToGtwMessage serializer, so the text must
   * match that message's JSON shape.
   */
  override fun receive(msg: String) {
    // deserialize
    val rawMsg = jsonx.decodeFromString(ClientToGtwMessage.serializer(), msg)
  }
}
