package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.ToolProcessManagerImpl.ToolProcessImpl
import com.jetbrains.toolbox.tools.model.ToolProcessState
import com.jetbrains.toolbox.tools.model.pidOrNull
import kotlin.Pair
import kotlinx.coroutines.flow.FlowCollector

// Transforms array of (process, state) pairs to a set of processes with the specified Pid
internal class ProcessesForPidCombineTransform(private val pid: Long) : suspend (FlowCollector<Set<ToolProcessImpl>>, Array<Pair<ToolProcessImpl, ToolProcessState>>) -> Unit {
  override suspend fun invoke(p1: FlowCollector<Set<ToolProcessImpl>>, p2: Array<Pair<ToolProcessImpl, ToolProcessState>>) {
    // Processes whose state has no pid, or a different one, are dropped. Duplicates collapse into
    // one element, and an empty set is still emitted.
    p1.emit(p2.filter { it.second.pidOrNull?.value == pid }.map { it.first }.toSet())
  }

}
