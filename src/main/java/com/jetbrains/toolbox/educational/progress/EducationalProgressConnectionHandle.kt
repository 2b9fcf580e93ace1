package com.jetbrains.toolbox.educational.progress

import com.jetbrains.toolbox.network.httpServer.websocket.WebsocketOutlet

/**
 * One page connected to the progress socket; [send] writes a text frame to it.
 */
class EducationalProgressConnectionHandle(private val outlet: WebsocketOutlet) {
  fun send(message: String) {
    outlet.send(message)
  }
}
