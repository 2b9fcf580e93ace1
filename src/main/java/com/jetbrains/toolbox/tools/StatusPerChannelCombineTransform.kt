/*
 * Builds one map from channel id to tool status out of a snapshot of process states.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolProcessState
import com.jetbrains.toolbox.tools.model.channelIdOrNull
import kotlinx.coroutines.flow.FlowCollector

internal class StatusPerChannelCombineTransform {

  suspend fun FlowCollector<Map<ChannelId, ToolStatus>>.transform(states: Array<ToolProcessState>) {
    emit(value = states.fold(initial = emptyMap()) { acc, state ->
      val channelId = state.channelIdOrNull ?: return@fold acc
      acc.plus(pair = channelId to state.toToolStatus())
    })
  }
}
