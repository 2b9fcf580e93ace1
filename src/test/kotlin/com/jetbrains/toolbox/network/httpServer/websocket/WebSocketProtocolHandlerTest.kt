/*
 * Sends a binary frame through an embedded channel whose only handler is WebSocketProtocolHandler.
 * The test expects the handler to release the frame, dropping its reference count from 1 to 0.
 */
package com.jetbrains.toolbox.network.httpServer.websocket

import io.netty.buffer.Unpooled
import io.netty.channel.embedded.EmbeddedChannel
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame
import kotlin.test.Test
import kotlin.test.assertEquals

class WebSocketProtocolHandlerTest {
  @Test
  fun `an unsupported frame is released`() {
    val channel = EmbeddedChannel()
    channel.pipeline().addLast(WebSocketProtocolHandler(channel))
    val frame = BinaryWebSocketFrame(Unpooled.copiedBuffer(byteArrayOf(1, 2, 3)))

    channel.writeInbound(frame)

    assertEquals(0, frame.refCnt())
    // Closes the channel and releases anything left in its queues.
    channel.finishAndReleaseAll()
  }
}
