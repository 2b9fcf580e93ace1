/*
 * Supplies combineInternal with a fresh all-null array sized to the flow array, one slot per flow
 * for its latest state.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ToolProcessState
import kotlinx.coroutines.flow.Flow

internal class StatusPerChannelCombineStates(
  private val flowArray: Array<Flow<ToolProcessState>>,
) : () -> Array<ToolProcessState?> {

  override fun invoke(): Array<ToolProcessState?> {
    return arrayOfNulls(size = flowArray.size)
  }
}
