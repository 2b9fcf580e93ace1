/*
 * Turns a Ktor WebSocket session into an MCP transport and passes it, with the session's call, to
 * handleTransport.
 */
package com.jetbrains.toolbox.feature.mcp.server

import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.modelcontextprotocol.kotlin.sdk.server.WebSocketMcpServerTransport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

internal suspend fun CoroutineScope.serveWebSocket(
    webSocketSession: DefaultWebSocketServerSession
) {
    val transport = WebSocketMcpServerTransport(webSocketSession)
    // Both handlers are registered before handleTransport runs, so a close or an error cancels the
    // receiver scope, and the error becomes the cancellation cause.
    transport.onClose { cancel("WS transport closed") }
    transport.onError { error: Throwable -> cancel("WS transport error", error) }
    handleTransport(webSocketSession.call, transport)
}
