/*
 * Runs a Netty NIO server channel over a Unix domain socket, accepting connections and handing
 * each accepted socket to the pipeline as a child NioDomainSocketChannel. doBind records the bound
 * address and sets the active flag, so isActive reports true only after a successful bind and
 * while the channel stays open. When the event loop sees OP_ACCEPT it calls doReadMessages, which
 * accepts at most one connection per call. Closing deletes the socket file that the bind created,
 * but only if a bind had succeeded. Connect, disconnect and write operations throw
 * UnsupportedOperationException.
 */
package com.intellij.station.comms.common.netty.channels

import io.netty.channel.Channel
import io.netty.channel.ChannelMetadata
import io.netty.channel.ChannelOutboundBuffer
import io.netty.channel.nio.AbstractNioMessageChannel
import java.io.IOException
import java.net.SocketAddress
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.SelectableChannel
import java.nio.channels.SelectionKey
import java.nio.channels.ServerSocketChannel
import java.nio.channels.spi.SelectorProvider
import java.nio.file.Files

internal class NioDomainServerSocketChannel :
    AbstractNioMessageChannel, DomainServerSocketChannel {
  /**
   * No disconnect support, and up to 16 messages (accepted connections) per read loop by default.
   */
  private val metadata = ChannelMetadata(false, 16)

  private var local: UnixDomainSocketAddress? = null
  /**
   * Set only by doBind, so a channel that is open but not yet bound is inactive.
   */
  private var active = false
  /**
   * Wraps the underlying Java channel; doBind reads the listen backlog from it.
   */
  private val config = NioDomainServerSocketChannelConfig(this, javaChannel())

  @Throws(IOException::class)
  constructor() : this(
      null,
      SelectorProvider.provider().openServerSocketChannel(StandardProtocolFamily.UNIX),
      SelectionKey.OP_ACCEPT)

  private constructor(parent: Channel?, ch: SelectableChannel, readInterestOp: Int) : super(parent, ch, readInterestOp)

  override fun config(): NioDomainServerSocketChannelConfig {
    return config
  }

  override fun localAddress(): UnixDomainSocketAddress? {
    val address = super.localAddress()
    // A non-Unix-domain address gives null here instead of a cast failure.
    return if (address is UnixDomainSocketAddress) address else null
  }

  override fun remoteAddress(): UnixDomainSocketAddress? {
    val address = super.remoteAddress()
    return if (address is UnixDomainSocketAddress) address else null
  }

  override fun isActive(): Boolean {
    return isOpen && active
  }

  override fun metadata(): ChannelMetadata {
    return metadata
  }

  override fun localAddress0(): SocketAddress? {
    return local
  }

  override fun remoteAddress0(): SocketAddress? {
    return null
  }

  override fun doBind(localAddress: SocketAddress) {
    // Any other address type fails here with ClassCastException before anything is bound.
    val unixDomainAddress = localAddress as UnixDomainSocketAddress
    javaChannel().bind(unixDomainAddress, config.backlog)
    // Set after bind returns, so a failed bind leaves local null and doClose deletes no file.
    local = unixDomainAddress
    active = true
  }

  @Throws(Exception::class)
  override fun doClose() {
    // The finally block removes the socket file even when closing the channel throws.
    try {
      super.doClose()
      javaChannel().close()
    }
    finally {
      // remove the socket file created by bind
      if (local != null) {
        val file = local!!.path
        // Does nothing if the file is already gone.
        Files.deleteIfExists(file)
      }
    }
  }

  override fun javaChannel(): ServerSocketChannel {
    return super.javaChannel() as ServerSocketChannel
  }

  override fun doConnect(remoteAddress: SocketAddress?, localAddress: SocketAddress?): Boolean {
    throw UnsupportedOperationException("Domain server socket channel doesn't support doConnect()")
  }

  override fun doDisconnect() {
    throw UnsupportedOperationException("Domain server socket channel doesn't support doDisconnect()")
  }

  override fun doFinishConnect() {
    throw UnsupportedOperationException("Domain server socket channel doesn't support doFinishConnect()")
  }

  override fun doReadMessages(buf: MutableList<Any>): Int {
    // The channel is non-blocking, so accept returns null when no connection is pending, and the
    // method then reports 0 messages read.
    val channel = javaChannel().accept()
    if (channel != null) {
      try {
        buf.add(NioDomainSocketChannel(this, channel))
        return 1
      }
      catch (th: Throwable) {
        // If wrapping fails, the accepted socket is closed and the error is dropped, so the read
        // counts as 0 messages.
        try {
          channel.close()
        }
        catch (ignored: Throwable) {
        }
      }
    }
    return 0
  }

  override fun doWriteMessage(msg: Any?, outboundBuffer: ChannelOutboundBuffer?): Boolean {
    throw UnsupportedOperationException("Domain server socket channel doesn't support doWriteMessage()")
  }
}
