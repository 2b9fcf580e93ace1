/*
 * Sends each full request to the first handler whose path equals the request's decoded path, so
 * the query string plays no part. When no handler matches, it answers 404 with an empty body and
 * closes the connection. Errors are logged and the connection is closed.
 */
package com.jetbrains.toolbox.network.httpServer

import io.netty.buffer.Unpooled
import io.netty.channel.ChannelFutureListener
import io.netty.channel.ChannelHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.QueryStringDecoder
import org.tinylog.kotlin.Logger

/**
 * The default handler of each connection: passes every request to the handler that owns its path,
 * and answers 404 when none does.
 */
class HttpRequestDelegator(private val handlers: List<HttpRequestHandler>) : SimpleChannelInboundHandler<FullHttpRequest>() {
  override fun channelRead0(context: ChannelHandlerContext, request: FullHttpRequest) {
    val urlDecoder = QueryStringDecoder(request.uri())
    // Exact comparison: /status?x=1 matches a handler with path /status, and if two handlers share
    // a path, the earlier one in the list wins.
    val handler = handlers.firstOrNull { it.path == urlDecoder.path() }
    if (handler != null) {
      handler.process(urlDecoder, request, context)
    } else {
      val response = DefaultFullHttpResponse(request.protocolVersion(), HttpResponseStatus.NOT_FOUND, Unpooled.EMPTY_BUFFER)
      response.headers().set(HttpHeaderNames.CONTENT_LENGTH, 0)
      // The listener closes the connection once the 404 has been written.
      context.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE)
    }
  }

  override fun exceptionCaught(context: ChannelHandlerContext, cause: Throwable) {
    Logger.warn(cause, "Caught exception during Http request processing")
    context.close()
  }

  companion object {
    const val NAME = "requestDelegator"

    /** Puts [handler] in place of the connection's default handler, keeping its name. */
    fun replaceDefaultHandler(context: ChannelHandlerContext, handler: ChannelHandler) {
      // The new handler takes the name NAME, so a later call can replace it again.
      context.pipeline().replace(NAME, NAME, handler)
    }
  }
}
