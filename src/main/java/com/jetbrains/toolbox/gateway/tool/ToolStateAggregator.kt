package com.jetbrains.toolbox.gateway.tool

import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription
import kotlinx.coroutines.flow.StateFlow

/**
 * The tools of every environment, local and remote, as one source.
 */
interface ToolStateAggregator {
    fun getTools(environmentId: DevEnvironmentId): StateFlow<Map<ChannelId, ToolDescription>>

    fun getTools(): StateFlow<Map<Pair<DevEnvironmentId, ChannelId>, ToolDescription>>
}
