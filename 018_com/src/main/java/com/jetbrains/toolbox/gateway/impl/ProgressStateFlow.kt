/*
 * Builds an RPC-backed state flow that mirrors a remote progress's state, converting each remote
 * state into the local ProgressState type.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.progress.dto.NetworkProgressId
import com.jetbrains.toolbox.agentNetworkApi.progress.dto.NetworkProgressNotFoundException
import com.jetbrains.toolbox.common.ProgressState
import com.jetbrains.toolbox.common.isFatal
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.rpc.createRPCBackedStateFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

private suspend fun RemoteToolStateManager.createProgressStateFlow(publishCoroutineScope: CoroutineScope, progressId: NetworkProgressId): StateFlow<ProgressState> =
    createRPCBackedStateFlow(publishCoroutineScope) {
        try {
            // Each state the service reports is passed through toProgressState, so callers only
            // see the local type.
            networkProgressStateService.getState(progressId).mapState { toProgressState(it) }
        } catch (e: Throwable) {
            // Only a non-fatal not-found error is replaced by a fixed indeterminate state with
            // start time zero. Any other error leaves the loader uncaught, including a fatal
            // not-found error.
            if (e is NetworkProgressNotFoundException && !e.isFatal()) {
                // Unknown progress: return an empty placeholder state
                SingleStateFlow(ProgressState(notr(""), startTime = 0L, indeterminate = true))
            } else throw e
        }
    }
