/*
 * Adapts a collector of process/state pairs into a collector of bare values: each emitted value is
 * cast to a state and paired with the one process given at construction.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ToolProcess
import com.jetbrains.toolbox.tools.model.ToolProcessState
import kotlinx.coroutines.flow.FlowCollector

internal class ProcessStateMapCollector<T>(
  private val collector: FlowCollector<Pair<ToolProcess, ToolProcessState>>,
  private val process: ToolProcess
) : FlowCollector<T> {

  override suspend fun emit(value: T) {
    collector.emit(value = process to value as ToolProcessState)
  }
}
