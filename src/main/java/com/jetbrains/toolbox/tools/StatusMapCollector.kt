/*
 * Picks one channel's status out of each emitted status map, sending UNKNOWN downstream when the
 * channel has no entry.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.coroutines.flow.FlowCollector

internal class StatusMapCollector(
  private val downstream: FlowCollector<ToolStatus>,
  private val channelId: ChannelId
) : FlowCollector<Map<ChannelId, ToolStatus>> {
  override suspend fun emit(value: Map<ChannelId, ToolStatus>) {
    downstream.emit(value[channelId] ?: ToolStatus.UNKNOWN)
  }
}
