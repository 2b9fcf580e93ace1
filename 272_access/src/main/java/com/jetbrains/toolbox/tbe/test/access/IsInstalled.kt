/*
 * Waits for the channel state to reach Idle or a terminal state and returns true only for Idle,
 * while progress is logged.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.State

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.isInstalled(
    channelState: StateFlow<State>,
    executor: TbeTestCommandExecutor,
    id: String
): Boolean {
    // UNDISPATCHED runs progressLogging straight away until its first suspension, before the wait
    // below begins.
    val progressLoggingJob = launch(start = CoroutineStart.UNDISPATCHED) {
        progressLogging(executor, id, channelState)
    }
    // Waits for the channel to settle in Idle or a terminal state; Idle means installed
    val installed = channelState
        .filter { it is ChannelState.Idle || it is ChannelState.Terminal }
        .map { it is ChannelState.Idle }
        .first()
    // The logger runs in the caller's scope, so it is cancelled once the answer is known.
    progressLoggingJob.cancel()
    return installed
}
