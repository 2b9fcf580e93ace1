// combineInternal is internal to kotlinx.coroutines
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.ToolProcessManagerImpl.ToolProcessImpl
import com.jetbrains.toolbox.tools.model.ToolProcessState
import kotlin.Pair
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.combineInternal

// Holds an array of flows, combines them to a single flow holding the set of processes with the specified Pid
internal class ProcessesForPidCombineFlow(
  private val flowArray: Array<Flow<Pair<ToolProcessImpl, ToolProcessState>>>,
  private val pid: Long
) : Flow<Set<ToolProcessImpl>> {

  override suspend fun collect(collector: FlowCollector<Set<ToolProcessImpl>>) {
    // Each emission uses the latest state from every flow, in array order. Nothing is emitted
    // until each flow has produced a value. The factory supplies a buffer of matching size.
    collector.combineInternal(flowArray, { arrayOfNulls(flowArray.size) }, ProcessesForPidCombineTransform(pid))
  }
}
