package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.tool.ToolStateAggregator
import com.jetbrains.toolbox.tools.LocalToolStateManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking

/**
 * The tool aggregator of the dummy gateway module (written from it and the callers: recents, project list, project
 * launcher; no part holds it): the local environment's tools, from [LocalToolStateManager]; the dummy gateway has no
 * remote environments, so any other environment has no tools.
 */
internal class LocalToolStateAggregator(private val localToolStateManager: LocalToolStateManager) : ToolStateAggregator {
    // getOrderedTools hands out the manager's state flow without suspending.
    private val localTools: StateFlow<Map<ChannelId, ToolDescription>> by lazy {
        runBlocking { localToolStateManager.getOrderedTools() }.mapState { it.toMap() }
    }

    override fun getTools(environmentId: DevEnvironmentId): StateFlow<Map<ChannelId, ToolDescription>> =
        if (environmentId == DevEnvironmentId.local) localTools else MutableStateFlow(emptyMap())

    override fun getTools(): StateFlow<Map<Pair<DevEnvironmentId, ChannelId>, ToolDescription>> =
        localTools.mapState { tools -> tools.mapKeys { (channelId, _) -> DevEnvironmentId.local to channelId } }
}
