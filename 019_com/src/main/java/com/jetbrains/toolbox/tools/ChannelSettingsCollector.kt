/*
 * Forwards, from each emitted map of per-channel settings, only the value for one channel to a
 * downstream collector, and null when that key is absent.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ChannelId

import kotlinx.coroutines.flow.FlowCollector

class ChannelSettingsCollector(
  private val downstream: FlowCollector<ToolSettings?>,
  private val channelId: ChannelId,
) :
  FlowCollector<Map<ChannelId, ToolSettings?>> {

  override suspend fun emit(value: Map<ChannelId, ToolSettings?>) {
    downstream.emit(value[channelId])
  }
}
