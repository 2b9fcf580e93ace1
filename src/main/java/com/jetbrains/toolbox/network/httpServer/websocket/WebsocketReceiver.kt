/*
 * Lifecycle callbacks for one WebSocket connection: connect, each text message, disconnect.
 */
package com.jetbrains.toolbox.network.httpServer.websocket

interface WebsocketReceiver {
    fun connected()

    fun receive(message: String)

    fun disconnected()
}
