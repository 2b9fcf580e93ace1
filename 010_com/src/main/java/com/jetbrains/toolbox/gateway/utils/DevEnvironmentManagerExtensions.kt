/*
 * Looks up dev environment providers and environments by id in the manager's current state. The
 * public extensions read the current value of `providers`, take the first provider whose id
 * matches, and for environments then search that provider's current environment list. A miss at
 * either step yields null, and when ids repeat the first entry wins.
 */
package com.jetbrains.toolbox.gateway.utils

import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.DevEnvironmentProvider
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId

object DevEnvironmentManagerExtensions {

    private fun findProvider(providerId: DevEnvironmentProviderId, providers: List<DevEnvironmentProvider>) =
        providers.firstOrNull { it.id == providerId }

    private fun findEnvironment(
        environmentId: DevEnvironmentId,
        environments: List<DevEnvironment>
    ) = environments.firstOrNull { it.id == environmentId }

    /**
     * The search only looks in the provider named by `environmentId.providerId`, so an environment
     * listed under a different provider is not found and null is returned.
     */
    fun DevEnvironmentManager.findEnvironment(environmentId: DevEnvironmentId): DevEnvironment? =
        findProvider(environmentId.providerId, providers.value)?.let { provider ->
            findEnvironment(environmentId, provider.environments.value)
        }

    fun DevEnvironmentManager.findProvider(providerId: DevEnvironmentProviderId): DevEnvironmentProvider? =
        findProvider(providerId, providers.value)
}
