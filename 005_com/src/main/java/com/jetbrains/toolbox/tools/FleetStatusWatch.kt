/*
 * Re-runs syncFleetStatuses for each fleet status emission. collectLatest cancels an unfinished
 * sync when a newer status arrives, and the call suspends while the flow is being collected.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.ToolProcessManagerImpl.ToolProcessImpl
import com.jetbrains.toolbox.tools.ToolProcessManagerImpl.ToolProcessId
import kotlinx.coroutines.flow.collectLatest

internal suspend fun ToolProcessManagerImpl.watchFleetStatuses(
    processes: Map<ToolProcessId, ToolProcessImpl>,
) {
    fleetStatusManager.status.collectLatest { val fleetStatuses = it
        syncFleetStatuses(processes=processes, fleetStatuses=fleetStatuses) }
}
