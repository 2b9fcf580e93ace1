package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ToolEntitySyncWorker(
    private val toolStateManager: ToolStateManager,
    private val toolProcessManager: ToolProcessManager,
    private val toolSettingsManager: ToolSettingsManager,
    private val launchRestrictionManager: LaunchRestrictionManager,
    scope: CoroutineScope,
) {
    init {
        scope.launch {
            val orderedTools = toolStateManager.getOrderedTools()
            // Shared eagerly in this launched scope so each tool's sync reads the current status;
            // it holds an empty map until the first emission.
            val statusFlow = toolProcessManager.statusPerChannel.stateIn(this, SharingStarted.Eagerly, emptyMap())
            val settingsFlow = toolSettingsManager.getCompactSettings()
            val prohibitedFlow = launchRestrictionManager.isLaunchProhibited()

            // Indices are assigned before terminal tools are dropped, so each entry keeps its
            // position in the full ordered list, with gaps where terminal tools were.
            orderedTools
                .map { tools ->
                    tools.mapIndexed { index, item -> ToolEntry(index, item.first, item.second) }
                        .filter { it.tool.state !is ToolDescription.State.Terminal }
                }
                .launchOnEachUnique(
                    keySelector = { it.channelId },
                    action = { toolFlow ->
                        syncToolLifecycle(toolFlow, statusFlow, settingsFlow, prohibitedFlow)
                    },
                )
        }
    }
}

private data class ToolEntry(val index: Int, val channelId: ChannelId, val tool: ToolDescription)
