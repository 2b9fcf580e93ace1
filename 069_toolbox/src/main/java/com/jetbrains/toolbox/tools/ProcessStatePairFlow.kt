/*
 * Wraps a flow of states for one process so that each state is emitted paired with that process.
 * The pairing happens in a ProcessStatePairCollector that wraps the downstream collector.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.ToolProcessManagerImpl.ToolProcessId
import com.jetbrains.toolbox.tools.ToolProcessManagerImpl.ToolProcessImpl
import com.jetbrains.toolbox.tools.model.ToolProcessState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class ProcessStatePairFlow(
  private val source: Flow<ToolProcessState>,
  private val process: Map.Entry<ToolProcessId, ToolProcessImpl>
) : Flow<Pair<ToolProcessImpl, ToolProcessState>> {

  override suspend fun collect(collector: FlowCollector<Pair<ToolProcessImpl, ToolProcessState>>) {
    // Each call collects source once, through a new adapter around this collector.
    return source.collect(ProcessStatePairCollector(collector, process))
  }
}
