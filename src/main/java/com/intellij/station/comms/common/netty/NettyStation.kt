/*
 * Shared parts of the netty station transport: JSON settings and a size limit, a bridge that
 * suspends until a netty future completes, and a websocket client that turns text frames into
 * typed messages on a coroutine channel and sends typed messages as text frames. Frames reach that
 * channel only once frameHandler is in the pipeline; inactivity or an exception closes it.
 */
package com.intellij.station.comms.common.netty

import io.netty.channel.Channel
import io.netty.channel.ChannelFuture
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame
import io.netty.handler.codec.http.websocketx.WebSocketFrame
import com.intellij.station.comms.common.api.TypedWebsocketClient
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.channels.Channel as CoroutineChannel
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import org.tinylog.kotlin.Logger

/**
 * The JSON of station messages: unknown fields are skipped, so either end may add some.
 */
internal val stationJson = Json {
  ignoreUnknownKeys = true
  encodeDefaults = true
}

/**
 * 16 × 1024 × 1024 = 16,777,216 bytes, the largest aggregated HTTP message and websocket frame
 * payload the client accepts.
 */
internal const val MAX_CONTENT_LENGTH = 16 * 1024 * 1024

/**
 * Suspends until the future finishes, resuming with the future's channel or throwing its cause;
 * cancelling the coroutine closes that channel.
 */
internal suspend fun ChannelFuture.awaitDone(): Channel = suspendCancellableCoroutine { cont ->
  addListener {
    if (it.isSuccess) cont.resume(channel()) else cont.resumeWithException(it.cause())
  }
  cont.invokeOnCancellation { channel().close() }
}

/**
 * A station websocket over a netty [channel]: text frames carry one JSON message each. Add
 * [frameHandler] to the channel's pipeline to feed [incomingMessages]; the channel closes them.
 */
internal class NettyTypedWebsocketClient<Incoming : Any, Outgoing : Any>(
  private val channel: Channel,
  private val incomingSerializer: KSerializer<Incoming>,
  private val outgoingSerializer: KSerializer<Outgoing>,
) : TypedWebsocketClient<Incoming, Outgoing> {
  /**
   * Unlimited capacity, so trySend from the netty event loop fails only after the channel is
   * closed, never for lack of room.
   */
  private val incoming = CoroutineChannel<Incoming>(CoroutineChannel.UNLIMITED)
  override val incomingMessages = incoming

  val frameHandler = object : SimpleChannelInboundHandler<WebSocketFrame>() {
    override fun channelRead0(ctx: ChannelHandlerContext, frame: WebSocketFrame) {
      when (frame) {
        is TextWebSocketFrame -> try {
          incoming.trySend(stationJson.decodeFromString(incomingSerializer, frame.text()))
        } catch (e: Exception) {
          Logger.warn(e, "Dropping a station message that cannot be read")
        }
        is CloseWebSocketFrame -> ctx.close()
        else -> Unit
      }
    }

    override fun channelInactive(ctx: ChannelHandlerContext) {
      incoming.close()
      super.channelInactive(ctx)
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
      // Closing with the cause makes receivers of incomingMessages see that exception instead of a
      // normal end.
      incoming.close(cause)
      ctx.close()
    }
  }

  override suspend fun send(message: Outgoing) {
    channel.writeAndFlush(TextWebSocketFrame(stationJson.encodeToString(outgoingSerializer, message))).awaitDone()
  }

  override suspend fun close() {
    if (channel.isActive) {
      channel.writeAndFlush(CloseWebSocketFrame()).awaitDone()
    }
    channel.close()
  }
}
