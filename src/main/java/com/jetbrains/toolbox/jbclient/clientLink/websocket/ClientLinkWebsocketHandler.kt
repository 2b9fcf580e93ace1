/*
 * Bridges one websocket to a client message receiver. Incoming text is decoded from JSON into
 * client messages and passed on, and outgoing gateway messages are encoded to JSON and written to
 * the outlet.
 */
package com.jetbrains.toolbox.jbclient.clientLink.websocket

import com.intellij.remoteDev.thinClientLink.ClientToGtwMessage
import com.intellij.remoteDev.thinClientLink.GtwToClientMessage
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.jbclient.clientLink.ClientMessageReceiver
import com.jetbrains.toolbox.jbclient.clientLink.GatewayMessageSender
import com.jetbrains.toolbox.network.httpServer.websocket.WebsocketOutlet
import com.jetbrains.toolbox.network.httpServer.websocket.WebsocketReceiver

class ClientLinkWebsocketHandler(private val outlet: WebsocketOutlet,
                                 private val receiver: ClientMessageReceiver)
  : GatewayMessageSender, WebsocketReceiver {

  override fun connected() {
    // Passing this handler lets the receiver reply through send and tell connections apart on
    // disconnect.
    receiver.connected(this)
  }

  override fun receive(msg: String) {
    receiver.receive(jsonx.decodeFromString(ClientToGtwMessage.serializer(), msg))
  }

  override fun disconnected() {
    receiver.disconnected(this)
  }

  override fun send(message: GtwToClientMessage) {
    outlet.send(jsonx.encodeToString(GtwToClientMessage.serializer(), message))
  }
}
