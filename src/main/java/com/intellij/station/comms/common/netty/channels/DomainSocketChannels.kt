package com.intellij.station.comms.common.netty.channels

import io.netty.channel.Channel
import io.netty.channel.ChannelFuture
import io.netty.channel.ServerChannel

/**
 * A connection over a Unix domain socket.
 */
internal interface DomainSocketChannel : Channel {
  /**
   * Stops reading from the socket while writing goes on.
   */
  fun shutdownInput(): ChannelFuture
}

/**
 * A Unix domain socket that accepts [DomainSocketChannel]s.
 */
internal interface DomainServerSocketChannel : ServerChannel
