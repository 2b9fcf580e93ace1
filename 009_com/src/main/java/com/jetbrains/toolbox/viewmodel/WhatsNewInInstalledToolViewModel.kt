/*
 * Builds the what's-new view for one installed channel and forwards that channel's update actions
 * to the tool manager. The view joins the channel's state from the tool manager with the
 * available-tools catalog. The state property derives everything in one combine lambda. The action
 * methods pass channelId along, except skipUpdate, which first reads the current state to find the
 * build to skip. channelId and displayForUpdate are constructor values, so they stay fixed for the
 * life of the instance.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.displayNameWithoutVersion
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import kotlinx.coroutines.flow.StateFlow

class WhatsNewInInstalledToolViewModel(
    private val channelId: ChannelId,
    private val displayForUpdate: Boolean,
    private val toolManager: ToolManager,
    availableTools: StateFlow<AvailableTools>
) {
    val state: StateFlow<WhatsNewInInstalledToolUiState> =
        availableTools.combineStates(toolManager.model.mapState { it[channelId] }) { availableToolsModel, installedToolInstance: ChannelState? ->
            checkNotNull(installedToolInstance) { "Couldn't find installed tool($channelId)" }
            val channel = installedToolInstance.channel
            val tool = installedToolInstance.tool
            val matchingToolWithVersions = availableToolsModel.tools[tool.toolId]

            // Builds from every version are searched, so a build whose id equals the installed
            // buildNumber is found even when it is listed under another version name. An unknown
            // tool id leaves this null.
            val matchingBuild = matchingToolWithVersions?.versions?.flatMap({ it.builds })
                ?.find { it.id == tool.buildNumber }

            val matchingVersion = matchingToolWithVersions?.versions?.find { it.version.name == tool.versionName }?.version

            WhatsNewInInstalledToolUiState(
                whatsNewInTool = InstalledToolViewState.WhatsNewInToolViewState(
                    productId = tool.toolId,
                    productName = channel.displayNameWithoutVersion(tool),
                    channelId = channelId,
                    versionName = tool.versionName,
                    buildNumber = tool.buildNumber,
                    whatsNewMarkdown = matchingBuild?.whatsNew ?: matchingVersion?.whatsNew,
                    update = InstalledToolViewState.UpdateItem.from(installedToolInstance),
                ),
                channelState = installedToolInstance,
                displayForUpdate = displayForUpdate
            )
        }

    fun update() {
        toolManager.update(channelId)
    }

    fun cancelUpdate() {
        toolManager.cancelInstallOrUpdate(channelId)
    }

    /**
     * Skips the build offered by the pending update, not the installed one. With no update or no
     * distribution id the call does nothing.
     */
    fun skipUpdate() {
        state.value.whatsNewInTool.update?.distributionId?.let {
            toolManager.skipUpdate(channelId, it.buildNumber)
        }
    }
}
