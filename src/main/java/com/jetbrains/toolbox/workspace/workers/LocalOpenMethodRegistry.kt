/*
 * Publishes the open-method id for each channel as an immutable map in a state flow; each put or
 * remove replaces the whole map.
 */
package com.jetbrains.toolbox.workspace.workers

import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class LocalOpenMethodRegistry {
  private val mutableOpenMethodIdByChannel = MutableStateFlow<Map<ChannelId, String>>(emptyMap())
  val openMethodIdByChannel: StateFlow<Map<ChannelId, String>> = mutableOpenMethodIdByChannel
  
  fun put(channelId: ChannelId, openMethodId: String) {
    // Put replaces any id already stored for the channel.
    mutableOpenMethodIdByChannel.update { it + (channelId to openMethodId) }
  }
  
  fun remove(channelId: ChannelId) {
    mutableOpenMethodIdByChannel.update { it - channelId }
  }
}
