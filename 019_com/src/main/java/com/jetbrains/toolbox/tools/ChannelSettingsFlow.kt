/*
 * Narrows a flow of per-channel settings maps to one channel's settings: each collect subscribes
 * upstream through ChannelSettingsCollector and projects every emitted map, with nothing cached
 * between collections.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ChannelId

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ChannelSettingsFlow(private val upstream: Flow<Map<ChannelId, ToolSettings?>>, private val channelId: ChannelId) :
  Flow<ToolSettings?> {
  override suspend fun collect(collector: FlowCollector<ToolSettings?>) {
    upstream.collect(ChannelSettingsCollector(collector, channelId))
  }
}
