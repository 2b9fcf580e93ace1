/*
 * Serves requests at the factory's path and upgrades those that ask for a WebSocket connection.
 * process acts only when Connection equals "Upgrade" and Upgrade equals "WebSocket", compared
 * case-insensitively; any other request gets no response from this handler. handleHandshake
 * creates a Netty handshaker for the client's protocol version and sends the library's
 * unsupported-version reply when none fits. Once the handshake completes, the factory receives the
 * request URI, its query parameters and the protocol handler's outlet. If it returns a receiver,
 * the protocol handler replaces the default handler in the pipeline; if it returns null, the
 * socket is closed with ENDPOINT_UNAVAILABLE.
 */
package com.jetbrains.toolbox.network.httpServer.websocket

import com.jetbrains.toolbox.network.httpServer.HttpRequestDelegator
import com.jetbrains.toolbox.network.httpServer.HttpRequestHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpHeaders
import io.netty.handler.codec.http.HttpRequest
import io.netty.handler.codec.http.QueryStringDecoder
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame
import io.netty.handler.codec.http.websocketx.WebSocketCloseStatus
import io.netty.handler.codec.http.websocketx.WebSocketFrameAggregator
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory
import java.net.URI

internal class WebSocketHandshakeHandler(private val handlerFactory: WebsocketClientFactory) : HttpRequestHandler {
    override val path = handlerFactory.path

    override fun process(urlDecoder: QueryStringDecoder, request: FullHttpRequest, context: ChannelHandlerContext) {
        val headers: HttpHeaders = request.headers()

        val connection: String? = headers.get(HttpHeaderNames.CONNECTION)
        val upgrade: String? = headers.get(HttpHeaderNames.UPGRADE)
        if ("Upgrade".equals(connection, true) && "WebSocket".equals(upgrade, true)) {
            handleHandshake(context, request)
        }
    }

    private fun handleHandshake(ctx: ChannelHandlerContext, msg: HttpRequest) {
        // The third argument allows WebSocket extensions, and null means no subprotocols are
        // offered.
        val wsFactory = WebSocketServerHandshakerFactory(getWebSocketURL(msg), null, true)
        val handshaker = wsFactory.newHandshaker(msg)
        if (handshaker == null) {
            WebSocketServerHandshakerFactory.sendUnsupportedVersionResponse(ctx.channel())
        } else {
            handshaker.handshake(ctx.channel(), msg).addListener {
                val channel = ctx.channel()

                val protocolHandler = WebSocketProtocolHandler(channel)
                val params = QueryStringDecoder(msg.uri())
                val uri = URI(msg.uri())

                val receiver = handlerFactory.get(uri, params.parameters() as Map<String, List<String>>, protocolHandler.outlet)
                if (receiver != null) {
                    protocolHandler.registerReceiver(receiver)
                    HttpRequestDelegator.replaceDefaultHandler(ctx, protocolHandler)
                    val protocolHandlerContext = ctx.pipeline().context(protocolHandler)

                    // The aggregator goes ahead of the protocol handler, so fragmented messages
                    // arrive as whole frames. Its limit of 180 * 1024 * 1024 comes to 188,743,680
                    // bytes.
                    ctx.pipeline().addBefore(protocolHandlerContext.name(), "webSocketFrameAggregator", WebSocketFrameAggregator(180 * 1024 * 1024))
                } else {
                    handshaker.close(ctx.channel(), CloseWebSocketFrame(WebSocketCloseStatus.ENDPOINT_UNAVAILABLE))
                }
            }
        }
    }

    private fun getWebSocketURL(msg: HttpRequest) = "ws://${msg.headers().get("Host")}${msg.uri()}"
}
