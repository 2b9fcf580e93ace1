/*
 * Converts each channel state to a tool instance, keyed by its channel id, and reports the whole
 * map to the statistics manager in one call.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.StatisticsManagerImpl
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull

suspend fun reportToolStatuses(
  statisticsManager: StatisticsManagerImpl,
  model: Map<ChannelId, ChannelState>,
) {
  val map = buildMap<ChannelId, ToolInstance> {
    for ((channelId, channelState) in model) {
      // States that convert to null are dropped; an empty model still reports an empty map.
      channelState.toToolInstanceOrNull()?.let { put(channelId, it) }
    }
  }
  statisticsManager.reportToolStatuses(map)
}
