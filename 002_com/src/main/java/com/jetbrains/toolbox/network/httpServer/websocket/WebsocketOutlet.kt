package com.jetbrains.toolbox.network.httpServer.websocket

/**
 * Handed to the client factory along with the request URI and query parameters. It declares no
 * members.
 */
interface WebsocketOutlet {

}
