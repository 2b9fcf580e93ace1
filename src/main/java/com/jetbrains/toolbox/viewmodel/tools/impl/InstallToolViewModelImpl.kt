/*
 * Exposes the details of one tool build and lets the caller install it, update a channel to it, or
 * cancel. Each action first turns a FeedjetItem modal back to Normal and then calls ToolManager.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.WellKnownChannelId
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolBuild
import org.tinylog.kotlin.Logger

class InstallToolViewModelImpl(
    private val toolBuild: ToolBuild,
    private val uiGlobalState: UIGlobalState,
    private val toolManager: ToolManager,
    private val channelId: ChannelId?
) {

    val downloadSize: Long = toolBuild.build.downloadSize
    val toolBuildNumber: String = toolBuild.build.id.toString()


    val toolName get() = toolBuild.tool.name
    val toolVersion get() = toolBuild.version.name
    val icon get() = toolBuild.version.icon

    /**
     * A non-null channelId marks this as an update of that existing channel.
     */
    val isUpdate: Boolean
        get() = channelId != null
    /**
     * Both values are read live from the tool manager model, and they are null for a fresh install
     * or when the channel is missing from the model.
     */
    val toolForUpdateCurrentVersion: String?
        get() = channelId?.let {
            (toolManager.model.value.get(it))?.tool?.versionName
        }

    val toolForUpdateCurrentBuildNumber: String?
        get() = channelId?.let {
            (toolManager.model.value.get(it))?.tool?.buildNumber?.toString()
        }


    fun install(unmanaged: Boolean) {
        Logger.info("Accepted installation of $toolBuild")
        resetGlobalState()
        // A build of Toolbox itself updates the Toolbox channel instead of being side-installed.
        if (toolBuild.tool.toolId == WellKnownApplications.toolbox) {
            toolManager.updateTo(WellKnownChannelId.toolbox, toolBuild)
        } else {
            toolManager.sideInstall(toolBuild, unmanaged)
        }
    }

    fun update() {
        // The null check repeats isUpdate so that channelId smart-casts. Without a channel,
        // nothing happens, not even the modal reset.
        if (isUpdate && channelId != null) {
            Logger.info("Accepted update of $toolBuild")
            resetGlobalState()
            toolManager.updateTo(channelId, toolBuild)
        }
    }

    fun cancel() {
        resetGlobalState()
    }

    /**
     * Only a FeedjetItem modal is closed, and any other modal state is kept as it is.
     */
    fun resetGlobalState() {
        uiGlobalState.updateState {
            when (it) {
                is UIModalState.FeedjetItem -> UIModalState.Normal
                else -> it
            }
        }
    }
}
