/*
 * Extension helpers look up providers and environments on a DevEnvironmentManager. They can read
 * the current values once, or return flows that re-emit when those values change. An environment
 * is found by first locating its provider through environmentId.providerId and then searching that
 * provider's environment list. Each lookup matches by id and takes the first match.
 */
package com.jetbrains.toolbox.gateway.utils

import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.DevEnvironmentProvider
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest

object DevEnvironmentManagerExtensions {

    private fun findProvider(
        providerId: DevEnvironmentProviderId,
        providers: List<DevEnvironmentProvider>
    ): DevEnvironmentProvider? {
        return providers.firstOrNull { it.id == providerId }
    }

    private fun findEnvironment(
        environmentId: DevEnvironmentId,
        environments: List<DevEnvironment>
    ): DevEnvironment? {
        return environments.firstOrNull { it.id == environmentId }
    }

    fun DevEnvironmentManager.findEnvironment(
        environmentId: DevEnvironmentId
    ): DevEnvironment? {
        // Yields null when no provider matches or its environments value is null. It reads current
        // values once, so later changes are not seen.
        return findProvider(environmentId.providerId, providers.value)?.environments?.value?.let {
            findEnvironment(
                environmentId,
                it
            )
        }
    }

    fun DevEnvironmentManager.findProvider(
        providerId: DevEnvironmentProviderId
    ): DevEnvironmentProvider? {
        return findProvider(providerId, providers.value)
    }

    /**
     * Returns reactive state of the provider with [providerId], or null while it is absent.
     */
    fun DevEnvironmentManager.providerState(
        providerId: DevEnvironmentProviderId
    ): Flow<DevEnvironmentProvider?> {
        return providers.map { it.firstOrNull { provider -> provider.id == providerId } }
    }

    /**
     * Returns reactive state of the environment with [environmentId], or null while it is absent.
     */
    fun DevEnvironmentManager.environmentState(
        environmentId: DevEnvironmentId
    ): Flow<DevEnvironment?> {
        // transformLatest cancels collection of the previous provider's environments whenever a
        // new provider value arrives, so only the newest list is followed. A null provider emits a
        // single null.
        return providerState(environmentId.providerId).transformLatest {
            emitAll(
                it?.environments?.map {
                    // A null environment list also maps to null rather than failing.
                    it?.firstOrNull { environment -> environment.id == environmentId }
                } ?: flowOf(null)
            )
        }
    }
}
