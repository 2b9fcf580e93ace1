/*
 * Reacts to tool lifecycle events by installing a matching counterpart: install, update,
 * update-to-skipped and downgrade each resolve a compatible counterpart from the event's build and
 * hand it to install. The channel model is not held here but read from the shared tool manager.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolUpdate
import kotlinx.coroutines.flow.StateFlow

abstract class AbstractToolCounterpartManager(
    private val toolManager: ToolManager
) : ToolCounterpartManager {

    /**
     * Read on first access only, after which the tool manager's own flow is returned each time.
     */
    override val model: StateFlow<Map<ChannelId, ChannelState>> by lazy {
        toolManager.model
    }

    override suspend fun onInstall(tool: ToolBuild) {
        val counterpart = ToolCounterpart.compatibleToolCounterpart(tool)
        install(counterpart)
    }

    override suspend fun onUpdate(tool: ToolUpdate) {
        val counterpart = ToolCounterpart.compatibleToolCounterpart(tool.build)
        install(counterpart)
    }

    override suspend fun onUpdateToSkipped(tool: ToolUpdate) {
        val counterpart = ToolCounterpart.compatibleToolCounterpart(tool.build)
        install(counterpart)
    }

    override suspend fun onDowngrade(tool: ToolUpdate) {
        val counterpart = ToolCounterpart.compatibleToolCounterpart(tool.build)
        install(counterpart)
    }
}
