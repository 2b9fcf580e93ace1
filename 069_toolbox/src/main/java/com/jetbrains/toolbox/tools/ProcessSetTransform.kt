/*
 * Turns the latest process/state pairs from a combine into the set of processes whose state
 * reports the given pid, and emits that set to the collector on every invocation.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.tools.ToolProcessManagerImpl.ToolProcessImpl
import com.jetbrains.toolbox.tools.model.ToolProcessState
import com.jetbrains.toolbox.tools.model.pidOrNull
import kotlinx.coroutines.flow.FlowCollector

private class ProcessSetTransform(
  private val pid: Pid
) : suspend FlowCollector<Set<ToolProcessImpl>>.(Array<Pair<ToolProcessImpl, ToolProcessState>>) -> Unit {
  override suspend fun invoke(
    collector: FlowCollector<Set<ToolProcessImpl>>,
    stateList: Array<Pair<ToolProcessImpl, ToolProcessState>>
  ) {
    val matching = stateList.filter { it.second.pidOrNull == pid }
    // Duplicate processes collapse into one entry, and an array with no matching pair emits an
    // empty set.
    val set = matching.map { it.first }.toSet()
    collector.emit(set)
  }

}
