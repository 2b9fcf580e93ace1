/*
 * Starts a Netty HTTP server on the loopback address, on a free port the system chooses, and reads
 * that address and port back from the bound channel. Each accepted connection gets a pipeline that
 * decodes HTTP, gathers each request into one full request and passes it to HttpRequestDelegator.
 * stop closes the listening channel before shutting down the event loop group.
 */
package com.jetbrains.toolbox.network.httpServer

import io.netty.bootstrap.ServerBootstrap
import io.netty.channel.Channel
import io.netty.channel.ChannelInitializer
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.handler.codec.http.HttpObjectAggregator
import io.netty.handler.codec.http.HttpServerCodec
import java.net.InetAddress
import java.net.InetSocketAddress
import org.tinylog.kotlin.Logger

/**
 * A Netty server bound to the loopback address on a free port the system picks.
 */
class BuiltInServerImpl private constructor(
  private val channel: Channel,
  private val group: NioEventLoopGroup,
) : BuiltInServer {
  /**
   * A server socket's local address is an InetSocketAddress, so this cast holds.
   */
  private val socketAddress = channel.localAddress() as InetSocketAddress

  override val address: InetAddress get() = socketAddress.address
  override val port: Int get() = socketAddress.port

  fun stop() {
    channel.close().syncUninterruptibly()
    group.shutdownGracefully()
  }

  companion object {
    fun start(handlers: List<HttpRequestHandler>): BuiltInServerImpl {
      val group = NioEventLoopGroup()
      try {
        val channel = ServerBootstrap()
          .group(group)
          .channel(NioServerSocketChannel::class.java)
          .childHandler(object : ChannelInitializer<SocketChannel>() {
            override fun initChannel(ch: SocketChannel) {
              // The order is needed: the delegator only accepts full requests, which the
              // aggregator builds with bodies of up to 1024 * 1024 bytes, and the delegator's NAME
              // is what replaceDefaultHandler looks up.
              ch.pipeline()
                .addLast(HttpServerCodec())
                .addLast(HttpObjectAggregator(1024 * 1024))
                .addLast(HttpRequestDelegator.NAME, HttpRequestDelegator(handlers))
            }
          })
          .bind(InetAddress.getLoopbackAddress(), 0)
          .syncUninterruptibly()
          .channel()
        return BuiltInServerImpl(channel, group).also {
          Logger.info { "Built-in server listens on ${it.address.hostAddress}:${it.port}" }
        }
      } catch (e: Throwable) {
        // A failed bind shuts the group down so its threads do not remain, then the error is
        // rethrown.
        group.shutdownGracefully()
        throw e
      }
    }
  }
}
