/*
 * Gives combineInternal a new array of nulls with one slot per input flow, which holds that flow's
 * latest pair. Each slot stays null until its flow emits.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.ToolProcessManagerImpl.ToolProcessImpl
import com.jetbrains.toolbox.tools.model.ToolProcessState
import kotlinx.coroutines.flow.Flow

private class CombineArrayFactory(
  private val flowArray: Array<Flow<Pair<ToolProcessImpl, ToolProcessState>>>
) : () -> Array<Pair<ToolProcessImpl, ToolProcessState>?> {
  override fun invoke(): Array<Pair<ToolProcessImpl, ToolProcessState>?> {
    return arrayOfNulls<Pair<ToolProcessImpl, ToolProcessState>>(flowArray.size)
  }

}
