/*
 * Narrows each emitted settings map to the entry for one channel, passing null downstream when the
 * map lacks that channel.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.coroutines.flow.FlowCollector

internal class CompactSettingsMapCollector(
  private val downstream: FlowCollector<CompactToolSettings?>,
  private val channelId: ChannelId
) : FlowCollector<Map<ChannelId, CompactToolSettings>> {
  override suspend fun emit(value: Map<ChannelId, CompactToolSettings>) {
    downstream.emit(value[channelId])
  }
}
