/*
 * Merges the per-process pair flows into one flow of the set of processes whose latest state
 * carries the given pid. It calls the internal combineInternal, which is why visibility errors are
 * suppressed.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.tools.ToolProcessManagerImpl.ToolProcessImpl
import com.jetbrains.toolbox.tools.model.ToolProcessState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.combineInternal

private class ProcessesForPidFlow(
  private val flowArray: Array<Flow<Pair<ToolProcessImpl, ToolProcessState>>>,
  private val pid: Pid
) : Flow<Set<ToolProcessImpl>> {
  override suspend fun collect(collector: FlowCollector<Set<ToolProcessImpl>>) {
    // As with combine, nothing is emitted until every flow in flowArray has produced a value.
    // After that, each new value re-runs the transform on the latest pairs.
    collector.combineInternal(flowArray, CombineArrayFactory(flowArray), ProcessSetTransform(pid))
  }

}
