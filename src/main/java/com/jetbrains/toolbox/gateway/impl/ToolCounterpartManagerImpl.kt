/*
 * Puts two ToolCounterpartManager delegates, one for Air counterparts and one for IntelliJ ones,
 * behind the same interface. Each operation picks a delegate by the counterpart's subtype,
 * forwards the call and returns the delegate's result. Build events are routed by the counterpart
 * that compatibleToolCounterpart derives from the build, but the delegate still receives the
 * original build. The channel model merges both delegates' models.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.gateway.ToolCounterpartManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolBuild
import kotlinx.coroutines.flow.StateFlow

class ToolCounterpartManagerImpl(private val airManager: ToolCounterpartManager, private val ideaManager: ToolCounterpartManager) : ToolCounterpartManager {
    /**
     * The getter calls combineStates on every read, so each access builds a new combined flow;
     * because the maps are joined with plus, a ChannelId present in both takes the IntelliJ
     * manager's state.
     */
    override val model: StateFlow<Map<ChannelId, ChannelState>>
        get() = combineStates(airManager.model, ideaManager.model) { a, b -> a + b }

    // Routes the call to the manager responsible for the tool's kind.
    private inline fun <R> dispatch(tool: ToolCounterpart, block: ToolCounterpartManager.() -> R): R {
        // The when has no else branch, so as a returned expression it compiles only while these
        // two cases cover every ToolCounterpart subtype.
        return when (tool) {
            is ToolCounterpart.Air -> block(airManager)
            is ToolCounterpart.IntelliJToolCounterpart -> block(ideaManager)
        }
    }

    override suspend fun install(tool: ToolCounterpart): Pair<Boolean, ChannelId>? {
        return dispatch(tool) { install(tool) }
    }

    override suspend fun cancel(tool: ToolCounterpart) {
        dispatch(tool) { cancel(tool) }
    }

    override suspend fun onInstall(tool: ToolCounterpart.Build) {
        val compatibleTool = ToolCounterpart.compatibleToolCounterpart(tool)
        dispatch(compatibleTool) { onInstall(tool) }
    }

    override suspend fun onUpdate(tool: ToolCounterpart.Build) {
        val compatibleTool = ToolCounterpart.compatibleToolCounterpart(tool)
        dispatch(compatibleTool) { onUpdate(tool) }
    }

    override suspend fun onUpdateToSkipped(tool: ToolCounterpart.Build) {
        val compatibleTool = ToolCounterpart.compatibleToolCounterpart(tool)
        dispatch(compatibleTool) { onUpdateToSkipped(tool) }
    }

    override suspend fun onDowngrade(tool: ToolCounterpart.Build) {
        val compatibleTool = ToolCounterpart.compatibleToolCounterpart(tool)
        dispatch(compatibleTool) { onDowngrade(tool) }
    }

    override suspend fun getToolBuild(tool: ToolCounterpart): ToolBuild? {
        return dispatch(tool) { getToolBuild(tool) }
    }

    override fun findTool(tool: ToolCounterpart): ChannelId? {
        return dispatch(tool) { findTool(tool) }
    }
}
