/*
 * Maps a set of processes to a stream of per-channel status maps built from their state flows, and
 * forwards every map to the caller's collector.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolProcess
import com.jetbrains.toolbox.tools.model.ToolProcessState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal class StatusPerChannelFlatMapLatest {

  suspend fun FlowCollector<Map<ChannelId, ToolStatus>>.transform(processes: Set<ToolProcess>) {
    // An empty set yields a single empty map instead of combining zero flows, so collectors still
    // receive a value.
    val flow: Flow<Map<ChannelId, ToolStatus>> = if (processes.isEmpty()) {
      flowOf(emptyMap())
    } else {
      // Array order follows the set's iteration order, which decides which state wins when two
      // processes report the same channel.
      val flowArray: Array<Flow<ToolProcessState>> = processes.map { it.state }.toTypedArray()
      StatusPerChannelCombineFlow(flowArray = flowArray)
    }

    // Suspends until the chosen flow completes, passing each map on as it arrives.
    emitAll(flow = flow)
  }
}
