/*
 * Handles frames on an upgraded WebSocket channel. It passes each text message to every registered
 * receiver and exposes an outlet that writes text frames back to the client. A ping is answered
 * with a pong carrying the same payload. A close frame closes the channel and tells every receiver
 * it has disconnected. Pongs and non-frame messages are released and dropped, and any other frame
 * type is released and then rejected with an exception. Each receiver gets connected() as soon as
 * it is registered, and exceptions reaching this handler are only logged.
 */
package com.jetbrains.toolbox.network.httpServer.websocket

import io.netty.channel.Channel
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame
import io.netty.handler.codec.http.websocketx.WebSocketFrame
import io.netty.util.ReferenceCountUtil
import org.tinylog.kotlin.Logger

class WebSocketProtocolHandler internal constructor(private val channel: Channel) : ChannelInboundHandlerAdapter() {
    private val receivers = mutableListOf<WebsocketReceiver>()

    /**
     * Each message is written and flushed as a text frame on the channel captured at construction.
     */
    val outlet: WebsocketOutlet = object : WebsocketOutlet {
        override fun send(message: String) {
            channel.writeAndFlush(TextWebSocketFrame(message))
        }
    }

    fun registerReceiver(receiver: WebsocketReceiver) {
        receivers.add(receiver)
        receiver.connected()
    }

    override fun channelRead(context: ChannelHandlerContext, message: Any) {
        if (message is WebSocketFrame && message !is PongWebSocketFrame) {
            // A ping's payload buffer is handed to the pong, and writing the pong takes over its
            // release.
            when (message) {
                is PingWebSocketFrame ->
                    context.channel().writeAndFlush(PongWebSocketFrame(message.content()))
                is CloseWebSocketFrame ->
                    closeFrameReceived(context.channel(), message)
                is TextWebSocketFrame -> {
                    try {
                        receivers.forEach {
                            it.receive(message.text())
                        }
                    } finally {
                        // Releases the frame after all receivers have run, even if one of them
                        // throws, and only while it is still referenced.
                        if (message.refCnt() > 0) {
                            message.release()
                        }
                    }
                }
                else -> {
                    // Releases the frame before throwing so its buffer is not leaked.
                    message.release()
                    throw UnsupportedOperationException("${message.javaClass.name} frame types not supported")
                }
            }
        } else {
            ReferenceCountUtil.release(message)
        }
    }

    private fun closeFrameReceived(channel: Channel, message: CloseWebSocketFrame) {
        channel.close()
        message.release()

        receivers.forEach {
            it.disconnected()
        }
    }

    override fun exceptionCaught(context: ChannelHandlerContext, cause: Throwable) {
        Logger.warn(cause, "Caught exception during Http request processing")
    }

}
