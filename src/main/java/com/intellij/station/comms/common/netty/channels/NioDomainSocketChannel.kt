/*
 * Carries bytes over a connected Unix domain socket as a Netty NIO byte channel. There are two
 * ways to create it: the no-argument constructor opens a new client socket, and the server's
 * accept loop supplies an already connected socket with the server as parent. Connecting is
 * non-blocking: doConnect either finishes at once or sets OP_CONNECT, and the event loop then
 * calls doFinishConnect. isActive is read from the Java channel's open and connected state instead
 * of a stored flag. Reads, writes and file transfers pass Netty buffers or file regions straight
 * to the Java SocketChannel.
 */
package com.intellij.station.comms.common.netty.channels

import io.netty.buffer.ByteBuf
import io.netty.channel.ChannelFuture
import io.netty.channel.ChannelPromise
import io.netty.channel.FileRegion
import io.netty.channel.nio.AbstractNioByteChannel
import java.io.IOException
import java.net.SocketAddress
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.SelectableChannel
import java.nio.channels.SelectionKey
import java.nio.channels.SocketChannel
import java.nio.channels.spi.SelectorProvider

internal class NioDomainSocketChannel : AbstractNioByteChannel, DomainSocketChannel {
  private val config = NioDomainSocketChannelConfig(this, javaChannel())

  @Throws(IOException::class)
  constructor() : this(null, SelectorProvider.provider().openSocketChannel(StandardProtocolFamily.UNIX))

  /**
   * Used by the server's doReadMessages, with an accepted SocketChannel that is already connected.
   */
  constructor(parent: DomainServerSocketChannel?, ch: SelectableChannel) : super(parent, ch)

  override fun config(): NioDomainSocketChannelConfig {
    return config
  }

  override fun javaChannel(): SocketChannel {
    return super.javaChannel() as SocketChannel
  }

  override fun localAddress(): UnixDomainSocketAddress? {
    val address = super.localAddress()
    return if (address is UnixDomainSocketAddress) address else null
  }

  override fun remoteAddress(): UnixDomainSocketAddress? {
    val address = super.remoteAddress()
    return if (address is UnixDomainSocketAddress) address else null
  }

  override fun isActive(): Boolean {
    return javaChannel().isOpen && javaChannel().isConnected
  }

  @Throws(Exception::class)
  override fun doClose() {
    super.doClose()
    javaChannel().close()
  }

  override fun localAddress0(): SocketAddress {
    return javaChannel().localAddress
  }

  override fun remoteAddress0(): SocketAddress {
    return javaChannel().remoteAddress
  }

  @Throws(Exception::class)
  override fun doDisconnect() {
    // Disconnecting closes the channel fully, since a stream socket cannot go back to an
    // unconnected state.
    doClose()
  }

  @Throws(IOException::class)
  override fun doBind(localAddress: SocketAddress?) {
    javaChannel().bind(localAddress)
  }

  @Throws(Exception::class)
  override fun doConnect(remoteAddress: SocketAddress?, localAddress: SocketAddress?): Boolean {
    if (localAddress != null) {
      // When a local address is given, bind is called on it before the connect attempt.
      bind(localAddress)
    }

    var success = false
    // If connect throws, success stays false and the finally block closes the channel, so no
    // half-opened socket remains; the exception still propagates.
    try {
      val connected = javaChannel().connect(remoteAddress)
      if (!connected) {
        // A pending connect replaces the key's interest set with OP_CONNECT, so the event loop
        // calls doFinishConnect once the socket is ready.
        selectionKey().interestOps(SelectionKey.OP_CONNECT)
      }
      success = true
      return connected
    }
    finally {
      if (!success) {
        doClose()
      }
    }
  }

  @Throws(IOException::class)
  override fun doFinishConnect() {
    val success = javaChannel().finishConnect()
    // The result is only checked when JVM assertions are enabled.
    assert(success)
  }

  override fun shutdownInput(): ChannelFuture {
    return shutdownInput(newPromise())
  }

  fun shutdownInput(promise: ChannelPromise): ChannelFuture {
    val loop = eventLoop()
    // Off the event loop, the shutdown is queued, and the returned promise completes later on the
    // loop thread.
    if (loop.inEventLoop()) {
      shutDownInput0(promise)
    }
    else {
      loop.execute { shutDownInput0(promise) }
    }
    return promise
  }

  private fun shutDownInput0(promise: ChannelPromise): ChannelFuture {
    try {
      // Only the read side is shut down; writes on the channel keep working.
      javaChannel().shutdownInput()
      promise.setSuccess()
    }
    catch (t: Throwable) {
      promise.setFailure(t)
    }
    return promise
  }

  override fun doWriteFileRegion(region: FileRegion): Long {
    // Starting at transferred() resumes a partial transfer, e.g. after 4096 of 10000 bytes the
    // next call continues from offset 4096.
    val position = region.transferred()
    return region.transferTo(javaChannel(), position)
  }

  override fun doReadBytes(buf: ByteBuf): Int {
    val allocHandle = unsafe().recvBufAllocHandle()
    // Records how many bytes were attempted so the allocator handle can size later buffers. A -1
    // from the channel marks end of stream for the read loop.
    allocHandle.attemptedBytesRead(buf.writableBytes())
    return buf.writeBytes(javaChannel(), allocHandle.attemptedBytesRead())
  }

  override fun doWriteBytes(buf: ByteBuf): Int {
    val expectedWrittenBytes = buf.readableBytes()
    // A non-blocking write may accept fewer bytes than are readable; the reader index advances
    // only by the count actually written.
    return buf.readBytes(javaChannel(), expectedWrittenBytes)
  }
}
