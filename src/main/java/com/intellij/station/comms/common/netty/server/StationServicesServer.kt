/*
 * Serves the station's endpoints over Netty on Unix domain sockets. `start` binds one listening
 * channel per address, and each connection's pipeline decodes HTTP into whole requests for
 * `RequestHandler`. `RequestHandler` sends each request by path to one of three replies: the
 * endpoint listing, a REST handler run as a coroutine in `scope`, or a websocket upgrade that
 * hands the channel to a typed client with its own child scope. `close` stops the listeners and
 * the event loops, then cancels `scope` and with it every handler and websocket coroutine.
 */
package com.intellij.station.comms.common.netty.server

import com.intellij.station.comms.common.ServicesServerHostApplication
import com.intellij.station.comms.common.StationHttpException
import com.intellij.station.comms.common.api.HttpContext
import com.intellij.station.comms.common.api.StationRestRequestHandler
import com.intellij.station.comms.common.api.StationWebsocketRequestHandler
import com.intellij.station.comms.common.netty.MAX_CONTENT_LENGTH
import com.intellij.station.comms.common.netty.NettyTypedWebsocketClient
import com.intellij.station.comms.common.netty.awaitDone
import com.intellij.station.comms.common.netty.channels.NioDomainServerSocketChannel
import com.intellij.station.comms.common.netty.stationJson
import com.intellij.station.comms.common.netty.util.NettyThreadFactory
import io.netty.bootstrap.ServerBootstrap
import io.netty.buffer.Unpooled
import io.netty.channel.Channel
import io.netty.channel.ChannelFutureListener
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInitializer
import io.netty.channel.ServerChannel
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpHeaderValues
import io.netty.handler.codec.http.HttpMethod
import io.netty.handler.codec.http.HttpObjectAggregator
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpServerCodec
import io.netty.handler.codec.http.HttpUtil
import io.netty.handler.codec.http.HttpVersion
import io.netty.handler.codec.http.QueryStringDecoder
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import org.tinylog.kotlin.Logger

/**
 * The station server: HTTP over the Unix domain sockets of [host]. A POST to an endpoint is one
 * request (JSON body) and one response (JSON body, or the status of a [StationHttpException] with
 * its message); a websocket opened on an endpoint carries JSON text messages both ways. A GET of
 * "/" lists the endpoints. Handlers run in [parentScope].
 */
class StationServicesServer(
  private val host: ServicesServerHostApplication,
  parentScope: CoroutineScope,
) : AutoCloseable {
  /**
   * The `SupervisorJob` is a child of the parent's job, so cancelling the parent stops all
   * handlers. One failing handler coroutine does not cancel its siblings, and `close` cancels only
   * this server's work.
   */
  private val scope = CoroutineScope(parentScope.coroutineContext + SupervisorJob(parentScope.coroutineContext.job))
  /**
   * These two event-loop threads serve both listening and accepted channels. `NettyThreadFactory`
   * marks them as daemons, so they never keep the JVM alive.
   */
  private val group = NioEventLoopGroup(2, NettyThreadFactory("Netty Station Server", AtomicInteger()))
  /**
   * Holds one listening channel per bound address, so one or two. `start` fills it and `close`
   * closes it.
   */
  private val serverChannels = mutableListOf<Channel>()

  /**
   * Listens on the bind address and on the additional link address, if there is one. A socket
   * file left by an earlier run is replaced.
   */
  suspend fun start() {
    // `listOfNotNull` drops an absent additional link address, leaving only the bind address.
    for (address in listOfNotNull(host.getBindAddress(), host.getAdditionalLinkAddress())) {
      // Binding a Unix socket fails if its path already exists, so a stale file from an earlier
      // run must be removed first.
      Files.deleteIfExists(address.path)
      // `parent` is null for a bare file name, and `createDirectories` does nothing if the
      // directory exists.
      address.path.parent?.let { Files.createDirectories(it) }
      val channel = ServerBootstrap()
        .group(group)
        .channelFactory(io.netty.channel.ChannelFactory<ServerChannel> { NioDomainServerSocketChannel() })
        .childHandler(object : ChannelInitializer<Channel>() {
          override fun initChannel(ch: Channel) {
            // Order matters: the codec parses bytes, the aggregator merges the parts into the
            // `FullHttpRequest` that `RequestHandler` accepts (up to `MAX_CONTENT_LENGTH`), and a
            // fresh `RequestHandler` per connection lets `openWebsocket` replace it.
            ch.pipeline().addLast(HttpServerCodec(), HttpObjectAggregator(MAX_CONTENT_LENGTH), RequestHandler())
          }
        })
        .bind(address)
        .awaitDone()
      serverChannels += channel
      Logger.info("Station server listens on ${address.path}")
    }
  }

  override fun close() {
    serverChannels.forEach { it.close() }
    group.shutdownGracefully()
    // Cancelling `scope` also cancels every websocket's `socketScope`, since they are its
    // children.
    scope.cancel()
  }

  private inner class RequestHandler : SimpleChannelInboundHandler<FullHttpRequest>() {
    override fun channelRead0(ctx: ChannelHandlerContext, request: FullHttpRequest) {
      // The query string is dropped, so "/ide/exit/v1?x=1" is looked up as "/ide/exit/v1".
      val path = QueryStringDecoder(request.uri()).path()
      // For a repeated header name, `associate` keeps the last value.
      val context = HttpContext(request.headers().associate { it.key to it.value })
      // Only a GET of "/" gets the listing; any other method on "/" goes through the endpoint
      // lookup.
      if (path == "/" && request.method() == HttpMethod.GET) {
        respond(ctx, HttpResponseStatus.OK, stationJson.encodeToString(ListSerializer(String.serializer()), host.knownEndpoints))
        return
      }
      when (val handler = host.getServiceForEndpoint(path)) {
        null -> respond(ctx, HttpResponseStatus.NOT_FOUND, "No service at $path")
        is StationWebsocketRequestHandler<*, *> ->
          if (HttpHeaderValues.WEBSOCKET.contentEqualsIgnoreCase(request.headers().get(HttpHeaderNames.UPGRADE))) {
            // The Upgrade header is compared ignoring case; the HTTP method is not checked here.
            openWebsocket(ctx, request, handler, context)
          } else {
            respond(ctx, HttpResponseStatus.BAD_REQUEST, "$path is a websocket endpoint")
          }
        is StationRestRequestHandler<*, *> ->
          if (request.method() == HttpMethod.POST) {
            // The body is copied into a String now, because `SimpleChannelInboundHandler` releases
            // the request buffer when `channelRead0` returns, before the launched coroutine runs.
            answer(ctx, request.content().toString(Charsets.UTF_8), handler, context)
          } else {
            respond(ctx, HttpResponseStatus.METHOD_NOT_ALLOWED, "$path takes POST requests")
          }
      }
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
      // Any pipeline error is only logged at debug level, and the connection is closed without a
      // response.
      Logger.debug(cause, "Station connection failed")
      ctx.close()
    }
  }

  private fun <Request : Any, Response : Any> answer(
    ctx: ChannelHandlerContext,
    body: String,
    handler: StationRestRequestHandler<Request, Response>,
    context: HttpContext,
  ) {
    // Launching returns at once, so a slow handler never blocks the event-loop thread.
    scope.launch {
      try {
        val request = stationJson.decodeFromString(handler.metaInfo.requestSerializer, body)
        val response = handler.handle(request, context)
        respond(ctx, HttpResponseStatus.OK, stationJson.encodeToString(handler.metaInfo.responseSerializer, response))
      } catch (e: StationHttpException) {
        // For example, a handler throwing `StationHttpException` with 403 produces a 403 reply
        // whose plain-text body is the exception message.
        respond(ctx, HttpResponseStatus.valueOf(e.statusCode), e.message.orEmpty())
      } catch (e: kotlinx.serialization.SerializationException) {
        respond(ctx, HttpResponseStatus.BAD_REQUEST, e.message.orEmpty())
      } catch (e: Exception) {
        Logger.warn(e, "Station endpoint ${handler.metaInfo.endpoint} failed")
        respond(ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR, e.message.orEmpty())
      }
    }
  }

  private fun <Request : Any, Response : Any> openWebsocket(
    ctx: ChannelHandlerContext,
    request: FullHttpRequest,
    handler: StationWebsocketRequestHandler<Request, Response>,
    context: HttpContext,
  ) {
    val location = "ws://${request.headers().get(HttpHeaderNames.HOST) ?: "localhost"}${request.uri()}"
    // No subprotocols, extensions allowed, frames capped at `MAX_CONTENT_LENGTH`. `newHandshaker`
    // returns null when the client's websocket version is unsupported.
    val handshaker = WebSocketServerHandshakerFactory(location, null, true, MAX_CONTENT_LENGTH).newHandshaker(request)
    if (handshaker == null) {
      WebSocketServerHandshakerFactory.sendUnsupportedVersionResponse(ctx.channel())
      return
    }
    val channel = ctx.channel()
    val client = NettyTypedWebsocketClient(channel, handler.metaInfo.requestSerializer, handler.metaInfo.responseSerializer)
    // Each socket gets its own supervised child scope, so closing one socket cancels only its
    // coroutines.
    val socketScope = CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext.job))
    // The listener is registered before the handshake, so a close at any later point, including a
    // failed handshake, cancels `socketScope`.
    channel.closeFuture().addListener { socketScope.cancel("The websocket of ${handler.metaInfo.endpoint} closed") }
    handshaker.handshake(channel, request).addListener { future ->
      if (future.isSuccess) {
        // Later frames now go to the client's frame handler instead of the HTTP dispatcher; the
        // swap happens only after the 101 reply succeeded.
        ctx.pipeline().replace(ctx.handler(), "station-websocket", client.frameHandler)
        // This runs on the channel's event-loop thread inside the future listener.
        handler.connected(socketScope, client, context)
      } else {
        channel.close()
      }
    }
  }

  private fun respond(ctx: ChannelHandlerContext, status: HttpResponseStatus, body: String) {
    val response = DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, Unpooled.copiedBuffer(body, Charsets.UTF_8))
    // For example, a 404 "No service at /x" goes out as text/plain with Content-Length 16.
    response.headers().set(HttpHeaderNames.CONTENT_TYPE, if (status == HttpResponseStatus.OK) "application/json" else "text/plain; charset=utf-8")
    HttpUtil.setContentLength(response, response.content().readableBytes().toLong())
    // The connection closes after each response, so a plain HTTP connection carries exactly one
    // request.
    ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE)
  }
}
