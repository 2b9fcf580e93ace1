package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.WellKnownChannelId
import com.jetbrains.toolbox.tools.model.ToolBuild
import org.tinylog.kotlin.Logger

/**
 * Contains info about the tool application that Toolbox is about to install. Based on this info, we'll prompt the user with a modal
 * dialog asking for permission to download and install the tool.
 */
class InstallToolViewModelImpl(
    private val toolBuild: ToolBuild,
    private val uiGlobalState: UIGlobalState,
    private val toolManager: ToolManager
) {
    /**
     * Captured once at construction, so getDownloadSize returns the same value for this model's
     * whole lifetime.
     */
    private val downloadSize = toolBuild.build.downloadSize

    fun getToolName() = toolBuild.tool.name
    fun getToolVersion() = toolBuild.version.name
    fun getIcon() = toolBuild.version.icon
    fun getDownloadSize(): Long = downloadSize

    fun install() {
        Logger.info("Accepted installation of $toolBuild")
        // The modal is closed before the install or update starts, so the dialog is not left open
        // while it runs.
        resetGlobalState()
        // Toolbox itself is updated on its own channel instead of being installed like other
        // tools.
        if ((toolBuild.tool.applicationType == WellKnownApplications.toolbox)) {
            toolManager.updateTo(WellKnownChannelId.toolbox, toolBuild)
        } else {
            toolManager.install(toolBuild)
        }
    }

    fun cancel() {
        resetGlobalState()
    }

    fun resetGlobalState() {
        // Only a FeedjetItem modal is cleared. Any other modal state is returned unchanged, so a
        // different dialog that replaced this one stays open.
        uiGlobalState.updateState { currentState: UIModalState -> if (currentState is UIModalState.FeedjetItem) UIModalState.Normal else currentState }
    }
}
