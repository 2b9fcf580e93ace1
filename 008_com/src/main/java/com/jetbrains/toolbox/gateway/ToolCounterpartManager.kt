package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolUpdate
import kotlinx.coroutines.flow.StateFlow

interface ToolCounterpartManager {
    /**
     * StateFlow holds the latest channel map; new collectors receive it at once.
     */
    val model: StateFlow<Map<ChannelId, ChannelState>>
    suspend fun install(counterpart: ToolCounterpart): ChannelId
    suspend fun onInstall(build: ToolBuild)
    suspend fun onUpdate(update: ToolUpdate)
    suspend fun onUpdateToSkipped(update: ToolUpdate)
    suspend fun onDowngrade(update: ToolUpdate)
    /**
     * Nullable results: a counterpart may match no build or channel.
     */
    suspend fun getToolBuild(counterpart: ToolCounterpart): ToolBuild?
    fun findTool(counterpart: ToolCounterpart): ChannelId?
}
