/*
 * Narrows each emitted map of launch prohibition reasons to one channel's set; a channel absent
 * from the map is forwarded as null, not as an empty set.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.coroutines.flow.FlowCollector

internal class LaunchRestrictionMapCollector(
  private val downstream: FlowCollector<Set<LaunchRestrictionManager.LaunchProhibitionReason>?>,
  private val channelId: ChannelId
) : FlowCollector<Map<ChannelId, Set<LaunchRestrictionManager.LaunchProhibitionReason>>> {
  override suspend fun emit(value: Map<ChannelId, Set<LaunchRestrictionManager.LaunchProhibitionReason>>) {
    downstream.emit(value[channelId])
  }
}
