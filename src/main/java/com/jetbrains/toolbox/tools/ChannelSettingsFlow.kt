/*
 * Exposes one channel's settings as a flow: each collect subscribes to the source map flow through
 * ChannelSettingsCollector, emitting that channel's entry or null.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ChannelSettingsFlow(private val sourceFlow: Flow<Map<ChannelId, ToolSettings>>, private val channelId: String) : Flow<ToolSettings?> {

  override suspend fun collect(collector: FlowCollector<ToolSettings?>) {
    sourceFlow.collect(ChannelSettingsCollector(collector, channelId))
  }
}
