package com.intellij.station.comms.common.netty.channels

import io.netty.channel.Channel
import io.netty.channel.DefaultChannelConfig
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel

/**
 * The options of a [NioDomainSocketChannel]; Unix domain sockets take only the generic ones.
 */
internal class NioDomainSocketChannelConfig(channel: Channel, val javaChannel: SocketChannel) : DefaultChannelConfig(channel)

/**
 * The options of a [NioDomainServerSocketChannel]: the generic ones and the accept [backlog].
 */
internal class NioDomainServerSocketChannelConfig(channel: Channel, val javaChannel: ServerSocketChannel) : DefaultChannelConfig(channel) {
  var backlog: Int = 128
}
