package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.ToolProcessManagerImpl.ToolProcessImpl
import com.jetbrains.toolbox.tools.model.ToolProcessState
import kotlin.Pair
import kotlinx.coroutines.flow.FlowCollector

// Transforms flow of states to a flow of pairs of the entry's process and each state
internal class ProcessesForPidMapCollector<T>(
  private val collector: FlowCollector<Pair<ToolProcessImpl, ToolProcessState>>,
  private val process: MutableMap.MutableEntry<*, ToolProcessImpl>,
) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    // The unchecked cast throws ClassCastException on any value that is not a ToolProcessState.
    // The entry's value is read again on every emission.
    collector.emit((process.value to (value as ToolProcessState)))
  }

}
