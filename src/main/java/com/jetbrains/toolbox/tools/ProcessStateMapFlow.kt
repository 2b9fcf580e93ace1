/*
 * Turns one process's state flow into a flow of process/state pairs. Each collection starts a
 * fresh collection of the upstream flow through ProcessStateMapCollector, which attaches the same
 * process to every state in upstream order.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ToolProcess
import com.jetbrains.toolbox.tools.model.ToolProcessState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ProcessStateMapFlow(
  private val flow: Flow<ToolProcessState>,
  private val process: ToolProcess
) : Flow<Pair<ToolProcess, ToolProcessState>> {

  override suspend fun collect(collector: FlowCollector<Pair<ToolProcess, ToolProcessState>>) {
    flow.collect(collector = ProcessStateMapCollector(collector = collector, process = process))
  }
}
