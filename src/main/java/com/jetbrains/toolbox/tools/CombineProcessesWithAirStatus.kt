/*
 * Pairs the process map with the air status map unchanged, giving applyAirStatus one value to
 * split back into processes and statuses.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.air.AirStatus
import com.jetbrains.toolbox.tools.model.ChannelId

private suspend fun combineProcessesWithAirStatus(
  processes: Map<ToolProcessManagerImpl.ToolProcessId, ToolProcessManagerImpl.ToolProcessImpl>,
  airStatus: Map<ChannelId, AirStatus>
): Pair<Map<ToolProcessManagerImpl.ToolProcessId, ToolProcessManagerImpl.ToolProcessImpl>, Map<ChannelId, AirStatus>> =
  processes to airStatus
