/*
 * Talks to a station server over a Unix domain socket with netty, one fresh connection per call.
 * Both calls go through connect, which builds an HTTP codec, an aggregator, an optional protocol
 * handler and then the caller's handler. request posts one JSON body and waits on a deferred the
 * handler completes with status and text, or fails if the connection errors or closes first;
 * websocket waits for the handshake and then swaps in the client's frame handler.
 */
package com.intellij.station.comms.common.netty.client

import com.intellij.station.comms.common.StationServiceException
import com.intellij.station.comms.common.api.ServiceMetaInfo
import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.intellij.station.comms.common.netty.MAX_CONTENT_LENGTH
import com.intellij.station.comms.common.netty.NettyTypedWebsocketClient
import com.intellij.station.comms.common.netty.awaitDone
import com.intellij.station.comms.common.netty.channels.NioDomainSocketChannel
import com.intellij.station.comms.common.netty.stationJson
import io.netty.bootstrap.Bootstrap
import io.netty.buffer.Unpooled
import io.netty.channel.Channel
import io.netty.channel.ChannelHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInitializer
import io.netty.channel.EventLoopGroup
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.handler.codec.http.DefaultFullHttpRequest
import io.netty.handler.codec.http.DefaultHttpHeaders
import io.netty.handler.codec.http.FullHttpResponse
import io.netty.handler.codec.http.HttpClientCodec
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpMethod
import io.netty.handler.codec.http.HttpObjectAggregator
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpUtil
import io.netty.handler.codec.http.HttpVersion
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory
import io.netty.handler.codec.http.websocketx.WebSocketClientProtocolHandler
import io.netty.handler.codec.http.websocketx.WebSocketVersion
import java.net.URI
import java.net.UnixDomainSocketAddress
import kotlinx.coroutines.CompletableDeferred

/**
 * Calls a station server at [serverSocketPath]: [request] posts one JSON request and reads the
 * JSON response, [websocket] opens a websocket on the endpoint. Each call makes its own
 * connection and sends [extraHeaders] with it.
 */
abstract class StationServicesClientBase(
  private val serverSocketPath: UnixDomainSocketAddress,
  private val eventLoopGroup: EventLoopGroup,
) {
  abstract val extraHeaders: Map<String, String>

  open suspend fun <Request : Any, Response : Any> request(metaInfo: ServiceMetaInfo<Request, Response>, request: Request): Response {
    // A deferred completes only once, so a channelInactive after the response has arrived leaves
    // the answer intact.
    val answer = CompletableDeferred<Pair<HttpResponseStatus, String>>()
    val channel = connect(object : SimpleChannelInboundHandler<FullHttpResponse>() {
      override fun channelRead0(ctx: ChannelHandlerContext, msg: FullHttpResponse) {
        answer.complete(msg.status() to msg.content().toString(Charsets.UTF_8))
      }

      override fun channelInactive(ctx: ChannelHandlerContext) {
        answer.completeExceptionally(StationServiceException("${metaInfo.endpoint}: the connection closed without an answer"))
      }

      @Suppress("OVERRIDE_DEPRECATION")
      override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
        answer.completeExceptionally(StationServiceException("${metaInfo.endpoint}: ${cause.message}", cause))
        ctx.close()
      }
    })
    try {
      val body = Unpooled.copiedBuffer(stationJson.encodeToString(metaInfo.requestSerializer, request), Charsets.UTF_8)
      val httpRequest = DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, metaInfo.endpoint, body)
      // HTTP/1.1 requires a Host header; the value is fixed because the peer is a local socket.
      httpRequest.headers().set(HttpHeaderNames.HOST, "localhost")
      httpRequest.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json")
      // Set after the defaults, so an extra header of the same name replaces Host or Content-Type.
      extraHeaders.forEach { (name, value) -> httpRequest.headers().set(name, value) }
      // The length is the body's UTF-8 byte count, which differs from its character count for
      // non-ASCII text.
      HttpUtil.setContentLength(httpRequest, body.readableBytes().toLong())
      channel.writeAndFlush(httpRequest).awaitDone()
      val (status, text) = answer.await()
      // Any status other than 200, even another 2xx, is an error carrying the status and the raw
      // response text.
      if (status != HttpResponseStatus.OK) {
        throw StationServiceException("${metaInfo.endpoint}: $status $text")
      }
      return stationJson.decodeFromString(metaInfo.responseSerializer, text)
    } finally {
      // The connection serves a single call and is closed whether the call returned or threw.
      channel.close()
    }
  }

  open suspend fun <Request : Any, Response : Any> websocket(metaInfo: ServiceMetaInfo<Request, Response>): TypedWebsocketClient<Response, Request> {
    val headers = DefaultHttpHeaders().apply { extraHeaders.forEach { (name, value) -> set(name, value) } }
    val handshaker = WebSocketClientHandshakerFactory.newHandshaker(
      URI("ws://localhost${metaInfo.endpoint}"), WebSocketVersion.V13, null, false, headers, MAX_CONTENT_LENGTH,
    )
    val handshakeDone = CompletableDeferred<Unit>()
    // lateinit because the client needs the channel, which exists only once connect calls
    // onChannel; that happens in initChannel, before any handshake event.
    lateinit var client: NettyTypedWebsocketClient<Response, Request>
    val channel = connect(object : io.netty.channel.ChannelInboundHandlerAdapter() {
      override fun userEventTriggered(ctx: ChannelHandlerContext, evt: Any) {
        // Once the handshake completes, this handler is replaced by the client's frame handler, so
        // later frames feed incomingMessages.
        if (evt == WebSocketClientProtocolHandler.ClientHandshakeStateEvent.HANDSHAKE_COMPLETE) {
          ctx.pipeline().replace(this, "station-websocket", client.frameHandler)
          handshakeDone.complete(Unit)
        }
        super.userEventTriggered(ctx, evt)
      }

      override fun channelInactive(ctx: ChannelHandlerContext) {
        // A close before the handshake finishes fails the wait; after the swap this handler is no
        // longer in the pipeline.
        handshakeDone.completeExceptionally(StationServiceException("${metaInfo.endpoint}: the websocket was refused"))
        super.channelInactive(ctx)
      }

      @Suppress("OVERRIDE_DEPRECATION")
      override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
        handshakeDone.completeExceptionally(StationServiceException("${metaInfo.endpoint}: ${cause.message}", cause))
        ctx.close()
      }
    }, WebSocketClientProtocolHandler(handshaker)) { client = NettyTypedWebsocketClient(it, metaInfo.responseSerializer, metaInfo.requestSerializer) }
    try {
      handshakeDone.await()
    } catch (e: Throwable) {
      channel.close()
      throw e
    }
    return client
  }

  private suspend fun connect(
    handler: ChannelHandler,
    protocolHandler: ChannelHandler? = null,
    onChannel: (Channel) -> Unit = {},
  ): Channel =
    Bootstrap()
      .group(eventLoopGroup)
      .channelFactory(io.netty.channel.ChannelFactory<Channel> { NioDomainSocketChannel() })
      .handler(object : ChannelInitializer<Channel>() {
        override fun initChannel(ch: Channel) {
          onChannel(ch)
          // The aggregator joins an HTTP message's parts into one full message of at most
          // MAX_CONTENT_LENGTH bytes, as the FullHttpResponse handler in request expects.
          ch.pipeline().addLast(HttpClientCodec(), HttpObjectAggregator(MAX_CONTENT_LENGTH))
          protocolHandler?.let { ch.pipeline().addLast(it) }
          ch.pipeline().addLast(handler)
        }
      })
      .connect(serverSocketPath)
      .awaitDone()
}
