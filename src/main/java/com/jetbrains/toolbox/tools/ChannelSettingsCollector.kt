/*
 * Narrows each emitted settings map to one channel's entry and forwards it to the wrapped
 * collector, or forwards null when that channel is absent.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.coroutines.flow.FlowCollector

class ChannelSettingsCollector<T>(
  private val collector: FlowCollector<ToolSettings?>,
  private val channelId: String
) : FlowCollector<T> {

  override suspend fun emit(value: T) {
    val channelsSettings = value as Map<ChannelId, ToolSettings>
    collector.emit(channelsSettings.get(ChannelId(channelId)))
  }
}
