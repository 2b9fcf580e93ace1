package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.tools.ToolProcessManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolProcessState
import com.jetbrains.toolbox.tools.model.ToolRemoteDevStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest

/**
 * Emits the remote dev status of every process running on [channelId], switching to the latest
 * set of processes whenever it changes.
 */
suspend fun ToolProcessManager.getRemoteDevStatus(channelId: ChannelId): Flow<List<ToolRemoteDevStatus>> {
    // transformLatest cancels the previous combine whenever a new process list arrives, so
    // statuses of gone processes stop.
    return getProcessesForChannel(channelId).transformLatest { processes ->
        val states = processes.map { process ->
            process.state.map { (it as? ToolProcessState.MaybeHasRemoteDevStatus)?.remoteDevStatus }
        }
        // combine over an empty list emits nothing, so with no processes a single empty list is
        // emitted instead. Processes without a remote dev status are left out of the list.
        val latest = if (states.isEmpty()) {
            SingleStateFlow(emptyList())
        } else {
            combine(states) { statesArray ->
                statesArray.filterNotNull()
            }
        }
        emitAll(latest)
    }
}
