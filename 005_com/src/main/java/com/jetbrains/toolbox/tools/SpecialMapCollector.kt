package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.ToolProcessManagerImpl.ToolProcessImpl
import kotlinx.coroutines.flow.FlowCollector

// Emits the set of values of each received map
internal class SpecialMapCollector<T>(
  private val collector: FlowCollector<Set<ToolProcessImpl>>,
) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    // Any non-map value fails the cast. Equal processes stored under different keys become one
    // element.
    collector.emit((value as Map<*, ToolProcessImpl>).values.toSet())
  }

}
