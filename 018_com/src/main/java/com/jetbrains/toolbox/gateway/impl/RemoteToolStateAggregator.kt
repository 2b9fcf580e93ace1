package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.tool.ToolStateAggregator
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * The tools of this machine and of every remote environment the providers list, keyed by environment.
 */
@OptIn(ExperimentalCoroutinesApi::class)
internal class RemoteToolStateAggregator(
    devEnvironmentManager: DevEnvironmentManager,
    localToolStateManager: ToolStateManager,
    coroutineScope: CoroutineScope,
) : ToolStateAggregator {
    private val localTools: Flow<Map<ChannelId, ToolDescription>> =
        flow { emitAll(localToolStateManager.getOrderedTools()) }.map { it.toMap() }

    private val remoteTools: Flow<Map<DevEnvironmentId, Map<ChannelId, ToolDescription>>> = devEnvironmentManager.providers
        .flatMapLatest { providers -> combineAll(providers.map { it.environments }) { it.flatMap { environments -> environments.orEmpty() } } }
        .flatMapLatest { environments ->
            combineAll(environments.map { environment ->
                environment.rawInterfaces
                    .flatMapLatest { it.getToolStateManager(environment.environmentScope).getOrderedTools() }
                    .map { environment.id to it.toMap() }
            }) { it.toMap() }
        }

    private val tools: StateFlow<Map<DevEnvironmentId, Map<ChannelId, ToolDescription>>> =
        combine(localTools, remoteTools) { local, remote -> remote + (DevEnvironmentId.local to local) }
            .stateIn(coroutineScope, SharingStarted.Eagerly, emptyMap())

    override fun getTools(environmentId: DevEnvironmentId): StateFlow<Map<ChannelId, ToolDescription>> =
        tools.mapState { it[environmentId].orEmpty() }

    override fun getTools(): StateFlow<Map<Pair<DevEnvironmentId, ChannelId>, ToolDescription>> =
        tools.mapState { all -> all.flatMap { (environmentId, tools) -> tools.map { (channelId, tool) -> (environmentId to channelId) to tool } }.toMap() }
}

// combine gives nothing for no flows; an empty list stands for them here.
private inline fun <reified T, R> combineAll(flows: List<Flow<T>>, crossinline transform: (List<T>) -> R): Flow<R> =
    if (flows.isEmpty()) flowOf(transform(emptyList())) else combine(flows) { transform(it.toList()) }
