package com.jetbrains.toolbox.model

import java.util.Comparator

/**
 * Orders items by channel in descending order, then by version, newest first, within the same channel.
 */
internal class ChannelComparator<T> : Comparator<ToolboxItem> {
  override fun compare(a: ToolboxItem, b: ToolboxItem): Int {
    val channel: Channel = a.channel
    val otherChannel: Channel = b.channel
    return if (channel == otherChannel) Version(b.version).compareTo(Version(a.version)) else otherChannel.compareTo(channel)
  }

  companion object {
    @JvmField
    val INSTANCE: ChannelComparator<Any?> = ChannelComparator()
  }
}
