package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolBuild
import kotlinx.coroutines.flow.StateFlow

interface ToolCounterpartManager {
    /**
     * StateFlow holds the latest channel map; new collectors receive it at once.
     */
    val model: StateFlow<Map<ChannelId, ChannelState>>
    /**
     * Installs the counterpart unless a compatible one is there: whether an installation started,
     * and its channel; null when this manager does not handle such counterparts.
     */
    suspend fun install(counterpart: ToolCounterpart): Pair<Boolean, ChannelId>?
    suspend fun cancel(counterpart: ToolCounterpart)
    suspend fun onInstall(build: ToolCounterpart.Build)
    suspend fun onUpdate(build: ToolCounterpart.Build)
    suspend fun onUpdateToSkipped(build: ToolCounterpart.Build)
    suspend fun onDowngrade(build: ToolCounterpart.Build)
    /**
     * Nullable results: a counterpart may match no build or channel.
     */
    suspend fun getToolBuild(counterpart: ToolCounterpart): ToolBuild?
    fun findTool(counterpart: ToolCounterpart): ChannelId?
}
