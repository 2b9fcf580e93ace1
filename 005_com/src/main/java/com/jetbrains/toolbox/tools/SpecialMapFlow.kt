package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.ToolProcessManagerImpl.ToolProcessImpl
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps a flow of process maps to a flow of their value sets
internal class SpecialMapFlow(private val flow: Flow<Map<*, ToolProcessImpl>>) : Flow<Set<ToolProcessImpl>> {

  override suspend fun collect(collector: FlowCollector<Set<ToolProcessImpl>>) {
    // One set is emitted per upstream map, including an empty set for an empty map. Equal
    // consecutive sets are not skipped.
    flow.collect(SpecialMapCollector(collector))
  }
}
