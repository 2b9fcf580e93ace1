package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each emitted tool list into [ToolEntry]s (keeping the original list index
 * as the row index) and emits the non-[ToolDescription.State.Terminal] tools downstream.
 */
internal class ToolEntityMappingCollector(
  private val downstream: FlowCollector<List<ToolEntry>>,
) : FlowCollector<List<Pair<ChannelId, ToolDescription>>> {

  override suspend fun emit(toolsList: List<Pair<ChannelId, ToolDescription>>) {
    // Indexes are assigned before filtering, so they keep positions in the full list: for [A,
    // B(terminal), C], A gets 0 and C gets 2.
    val list = toolsList
      .mapIndexed { index, tool -> ToolEntry(index, tool.first, tool.second) }
      .filter { it.tool.state !is ToolDescription.State.Terminal }
    downstream.emit(list)
  }
}
