package com.jetbrains.toolbox.network.httpServer

import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.QueryStringDecoder

/**
 * Answers the built-in server's requests whose path is [path].
 */
interface HttpRequestHandler {
  val path: String

  fun process(urlDecoder: QueryStringDecoder, request: FullHttpRequest, context: ChannelHandlerContext)
}
