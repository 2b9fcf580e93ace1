/*
 * Turns a list of environment providers into a single stream of all their environments, combined
 * across providers; an empty provider list emits just one empty list and completes.
 */
package com.jetbrains.toolbox.viewmodel.gateway

import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentProvider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.mapLatest

internal suspend fun FlowCollector<List<DevEnvironment>>.flatMapLatestEnvironments(providers: List<DevEnvironmentProvider>) {
    emitAll(if (providers.isEmpty()) {
        flowOf(emptyList())
    } else {
        val environmentsFlow = providers.map {
            // mapLatest cancels an unfinished mapping when the provider emits again.
            it.environments.mapLatest(ProviderEnvironmentsMapper)
        }
        CombineEnvironmentsFlow(environmentsFlow.toTypedArray())
    })
}
