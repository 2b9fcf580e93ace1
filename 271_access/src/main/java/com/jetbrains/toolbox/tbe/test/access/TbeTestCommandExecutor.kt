/*
 * Waits on coroutine flows for test conditions: awaitDowngradeIdle watches a channel state flow
 * and completes a CompletableDeferred with the idle state after a download or backup check, and
 * awaitDowngradeState suspends on that same deferred. Other helpers wait for a candidate
 * enterprise config modal and pass on only empty account lists.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.State
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first

class TbeTestCommandExecutor {

    /**
     * For the states Idle, Downloading, Idle, the first Idle is dropped and the deferred completes
     * with the second Idle.
     */
    private suspend fun awaitDowngradeIdle(channelState: StateFlow<State>, deferred: CompletableDeferred<ChannelState.Idle>) {
        // Skip states until the download or backup check has started, then wait for the next idle state
        val state = channelState
            .dropWhile { it !is ChannelState.Downloading && it !is ChannelState.BackupVerifying }
            .filterIsInstance<ChannelState.Idle>()
            .first()

        deferred.complete(state);
    }

    /**
     * Suspends until awaitDowngradeIdle completes this same deferred.
     */
    private suspend fun awaitDowngradeState(deferred: CompletableDeferred<ChannelState.Idle>): ChannelState.Idle =
        deferred.await()

    private suspend fun awaitCandidateEnterpriseConfig(): UIModalState.CandidateEnterpriseConfig {
        // The cast holds because the predicate of first only accepts CandidateEnterpriseConfig
        // values.
        return uiGlobalState.state.first { it is UIModalState.CandidateEnterpriseConfig } as UIModalState.CandidateEnterpriseConfig
    }

    private fun filterEmptyAccounts(flow: Flow<List<ToolboxEnterpriseAccount>>): Flow<List<ToolboxEnterpriseAccount>> {
        // Only emissions with no accounts pass through.
        return flow.filter { it.isEmpty() }
    }

}
