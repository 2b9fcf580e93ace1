package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolInstance

/**
 * Keeps each channel's tool instance in a file of its own, so the channels survive a restart.
 */
interface ChannelFileHelper {
  suspend fun readAll(): Map<ChannelId, ToolInstance>

  suspend fun write(channelId: ChannelId, toolInstance: ToolInstance)

  /** Removes the files of every channel not in [channelIds]. */
  suspend fun retain(channelIds: Collection<ChannelId>)

  suspend fun remove(channelId: ChannelId)
}
