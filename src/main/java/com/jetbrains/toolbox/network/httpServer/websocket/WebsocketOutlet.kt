package com.jetbrains.toolbox.network.httpServer.websocket

/**
 * Handed to the client factory along with the request URI and query parameters; sends text frames
 * to the connected client.
 */
interface WebsocketOutlet {
    fun send(message: String)
}
