package com.jetbrains.toolbox.jbclient.clientLink

import com.intellij.remoteDev.thinClientLink.ClientToGtwMessage
import com.intellij.remoteDev.thinClientLink.GtwToClientMessage

/**
 * Takes the messages of the JetBrains Client instances that connect over the client link.
 */
interface ClientMessageReceiver {
  fun connected(client: GatewayMessageSender)

  fun receive(message: ClientToGtwMessage)

  fun disconnected(client: GatewayMessageSender)
}

/**
 * Sends messages to one connected JetBrains Client instance.
 */
interface GatewayMessageSender {
  fun send(message: GtwToClientMessage)
}
