/*
 * Turns each channel's fleet status into an Ok or Error status event for the process that
 * currently holds that channel id. Both events carry no descriptions and no progress.
 * watchFleetStatuses runs this on every status emission.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.fleet.FleetStatus
import com.jetbrains.toolbox.tools.ToolProcessManagerImpl.ToolProcessImpl
import com.jetbrains.toolbox.tools.ToolProcessManagerImpl.ToolProcessId
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolProcessEvent
import com.jetbrains.toolbox.tools.model.channelIdOrNull
import kotlin.collections.emptySet

internal fun syncFleetStatuses(
    processes: Map<ToolProcessId, ToolProcessImpl>,
    fleetStatuses: Map<ChannelId, FleetStatus>,
) {
    for ((channelId, fleetStatus) in fleetStatuses) {
        // Matches against each process's live state, so only the first process with this channel
        // id in iteration order is updated, and statuses with no such process are skipped.
        val process = processes.values.firstOrNull { proc ->
            proc.state.value.channelIdOrNull == channelId
        } ?: continue

        // Any non-null error produces Error, but the error's content is not passed on to the
        // process.
        if (fleetStatus.error != null) {
            process.stateMachine.process(
                ToolProcessEvent.Status(
                    state = ToolProcessEvent.Status.ProcState.Error,
                    descriptions = emptySet(),
                    progressPercentage = null,
                )
            )
            continue
        }

        process.stateMachine.process(
            ToolProcessEvent.Status(
                state = ToolProcessEvent.Status.ProcState.Ok,
                descriptions = emptySet(),
                progressPercentage = null,
            )
        )
    }
}
