/*
 * Returns a remote progress's value as a state flow. A non-fatal not-found error yields a
 * one-value flow holding 0.0, and every other error is rethrown.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.progress.dto.NetworkProgressId
import com.jetbrains.toolbox.agentNetworkApi.progress.dto.NetworkProgressNotFoundException
import com.jetbrains.toolbox.common.isFatal
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import kotlinx.coroutines.flow.StateFlow

private suspend fun RemoteToolStateManager.progressValueFlow(progressId: NetworkProgressId): StateFlow<Float?> {
    return try {
        networkProgressStateService.getValue(progressId)
    } catch (e: Throwable) {
        if (e is NetworkProgressNotFoundException && !e.isFatal()) SingleStateFlow(0.0f)
        else throw e
    }
}
