/*
 * Adapts a downstream collector of pairs to accept bare states. It pairs each state with the
 * process from the given map entry and forwards the pair, suspending until downstream accepts it.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.ToolProcessManagerImpl.ToolProcessId
import com.jetbrains.toolbox.tools.ToolProcessManagerImpl.ToolProcessImpl
import com.jetbrains.toolbox.tools.model.ToolProcessState
import kotlinx.coroutines.flow.FlowCollector

private class ProcessStatePairCollector(
  private val downstream: FlowCollector<Pair<ToolProcessImpl, ToolProcessState>>,
  private val process: Map.Entry<ToolProcessId, ToolProcessImpl>
) : FlowCollector<ToolProcessState> {
  override suspend fun emit(value: ToolProcessState) {
    return downstream.emit(process.value to value)
  }

}
