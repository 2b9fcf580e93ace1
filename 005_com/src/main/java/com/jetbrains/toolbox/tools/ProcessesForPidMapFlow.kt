package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.ToolProcessManagerImpl.ToolProcessImpl
import com.jetbrains.toolbox.tools.model.ToolProcessState
import kotlin.Pair
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Simply creates a new flow by applying the ProcessesForPidMapCollector transformation to a flow of states
internal class ProcessesForPidMapFlow(
  private val flow: Flow<ToolProcessState>,
  private val process: MutableMap.MutableEntry<*, ToolProcessImpl>
) : Flow<Pair<ToolProcessImpl, ToolProcessState>> {

  override suspend fun collect(collector: FlowCollector<Pair<ToolProcessImpl, ToolProcessState>>) {
    // Each collect starts a fresh collection of the upstream state flow. Only the entry's value is
    // paired with each state, and its key is ignored.
    flow.collect(ProcessesForPidMapCollector(collector, process))
  }
}
