/*
 * Decides whether an IDE counts as installed by logging progress in a child coroutine while
 * waiting for the first state that passes the filter flow, then mapping that state to an idle
 * flag.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.tbe.test.access.api.IdeId
import com.jetbrains.toolbox.tools.model.State

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

internal class ExecuteInstallIdeIsInstalled(
    private val channelState: StateFlow<State>,
    private val executor: TbeTestCommandExecutor,
    private val id: String
) {
    /**
     * Because this is a member extension, callers need both this object and a CoroutineScope in
     * scope as receivers.
     */
    suspend fun CoroutineScope.isInstalled(): Boolean {
        // UNDISPATCHED runs the logger in the current thread up to its first suspension, so
        // logging has begun before first() starts waiting.
        val progressLogging = launch(start = CoroutineStart.UNDISPATCHED) {
            executor.logInstallationProgress(IdeId(id), channelState)
        }

        // Waits for the first filtered state and reports whether the channel is idle
        val installed = ExecuteInstallIdeIdleFlow(ExecuteInstallIdeFilterFlow(channelState))
            .first()

        // The logger is a child of the receiver scope, so if it kept running, that scope could not
        // complete after the answer is known.
        progressLogging.cancel()
        return installed
    }
}
