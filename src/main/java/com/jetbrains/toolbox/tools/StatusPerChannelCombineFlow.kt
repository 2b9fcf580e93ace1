// combineInternal is internal to kotlinx.coroutines
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolProcessState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.combineInternal

/**
 * Combines the given state flows into per-channel status maps. Nothing is emitted until every flow
 * has produced at least one state.
 */
internal class StatusPerChannelCombineFlow(
  private val flowArray: Array<Flow<ToolProcessState>>,
) : Flow<Map<ChannelId, ToolStatus>> {

  override suspend fun collect(collector: FlowCollector<Map<ChannelId, ToolStatus>>) {
    // combineInternal keeps each flow's latest state at that flow's index in flowArray. It runs
    // the transform again whenever any flow emits.
    collector.combineInternal(
      flows = flowArray,
      arrayFactory = StatusPerChannelCombineStates(flowArray = flowArray),
      transform = {
        with(StatusPerChannelCombineTransform()) { transform(states = it) }
      }
    )
  }
}
