/*
 * Maps each tool entry to a progress list for downstream: the non-null progress state while the
 * tool is Updating, otherwise an empty list.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.Progress
import com.jetbrains.toolbox.tools.model.ToolDescription
import kotlinx.coroutines.flow.FlowCollector

internal class ProgressStateMapCollector(private val downstream: FlowCollector<List<Progress>>) : FlowCollector<ToolEntry> {

  override suspend fun emit(value: ToolEntry) {
    val state = value.tool.state as? ToolDescription.State.Updating
    downstream.emit(listOfNotNull(state?.progressState))
  }
}
