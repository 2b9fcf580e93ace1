/*
 * Starts BuiltInServerImpl with one handler registered for /hello and sends two requests through
 * the JDK HttpClient. The handler reads the name query parameter and answers 200 with a greeting
 * for that name and a Content-Length header. A path that no handler owns is expected to come back
 * as 404. The server is stopped in finally even when an assertion fails.
 */
package com.jetbrains.toolbox.network.httpServer

import io.netty.buffer.Unpooled
import io.netty.channel.ChannelFutureListener
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.QueryStringDecoder
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class BuiltInServerImplTest {
  private val greeter = object : HttpRequestHandler {
    override val path = "/hello"

    override fun process(urlDecoder: QueryStringDecoder, request: FullHttpRequest, context: ChannelHandlerContext) {
      // parameters() maps each name to its list of values; a missing name gives null, which the
      // reply text would print as null.
      val name = urlDecoder.parameters()["name"]?.firstOrNull()
      val response = DefaultFullHttpResponse(
        request.protocolVersion(), HttpResponseStatus.OK, Unpooled.copiedBuffer("hello $name", Charsets.UTF_8)
      )
      response.headers().set(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes())
      // CLOSE closes the channel once the write has finished, so the client is not left on an open
      // connection.
      context.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE)
    }
  }

  @Test
  fun `the server answers on localhost through the handler that owns the path`() {
    val server = BuiltInServerImpl.start(listOf(greeter))
    try {
      // The address the server reports must be loopback, so nothing outside this machine can reach
      // it.
      assertTrue(server.address.isLoopbackAddress)
      val client = HttpClient.newHttpClient()
      val base = "http://${server.address.hostAddress}:${server.port}"
      val hello = client.send(HttpRequest.newBuilder(URI("$base/hello?name=box")).build(), HttpResponse.BodyHandlers.ofString())
      assertEquals(200, hello.statusCode())
      assertEquals("hello box", hello.body())
      val other = client.send(HttpRequest.newBuilder(URI("$base/other")).build(), HttpResponse.BodyHandlers.ofString())
      assertEquals(404, other.statusCode())
    } finally {
      server.stop()
    }
  }
}
