package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.gateway.DevEnvironmentId

import kotlinx.coroutines.awaitCancellation

/**
 * hold() never returns normally. Callers run it as a child and end it by cancellation, which lets
 * use() close the notice.
 */
internal class BackendConnectionHolder(private val state: ClientConnectionHandlerState, private val envId: DevEnvironmentId) {
    suspend fun hold() {
        with(state) {
            // The backend connection notice stays open until this coroutine is cancelled
            visibilityManager.notifyBackendConnection(envId).use {
                awaitCancellation()
            }
        }
    }
}
