/*
 * Presents one offered ToolBuild as a fresh install or, given a channelId, as an update of the
 * tool installed on that channel. Queries re-read toolManager.model on each call and compare the
 * installed and offered versions, while each accepting action first clears a FeedjetItem modal and
 * then calls ToolManager or ToolLaunchManager.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.app.version.Version
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.tools.ToolLaunchManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.WellKnownChannelId
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolBuild
import kotlinx.datetime.LocalDateTime
import org.tinylog.kotlin.Logger

internal class InstallToolViewModelImpl internal constructor(
    private val toolBuild: ToolBuild,
    private val uiGlobalState: UIGlobalState,
    private val toolManager: ToolManager,
    private val toolLaunchManager: ToolLaunchManager,
    private val channelId: ChannelId?,
) {
    val toolName: String get() = toolBuild.tool.name
    val toolVersion: String get() = toolBuild.version.name
    val icon: ImageId?
        get() = toolBuild.version.icon

    val downloadSize: Long = toolBuild.build.downloadSize
    val toolBuildNumber: String = toolBuild.build.id.toString()
    val buildDateTime: LocalDateTime?
        get() = toolBuild.build.buildDateTime

    fun isUpdate(): Boolean = channelId != null

    /**
     * Null when this is not an update or the channel has no entry in the current model.
     */
    fun getToolForUpdateCurrentVersion(): String? = channelId
        ?.let { toolManager.model.value[it] }
        ?.tool
        ?.versionName

    fun getToolForUpdateCurrentBuildNumber(): String? = channelId
        ?.let { toolManager.model.value[it] }
        ?.tool
        ?.buildNumber
        ?.toString()

    fun getToolForUpdateCurrentDateTime(): LocalDateTime? = channelId
        ?.let { toolManager.model.value[it] }
        ?.tool
        ?.buildDateTime

    /**
     * The sign follows Version.compareTo of the offered version against the installed one, so a
     * positive result means the offer is newer; the result is null outside update mode or when a
     * version string fails to parse.
     */
    private fun getVersionComparison(): Int? {
        if (!isUpdate()) return null

        val currentVersion = Version.parseOrNull(getToolForUpdateCurrentVersion() ?: "") ?: return null
        val newVersion = Version.parseOrNull(toolVersion) ?: return null

        return newVersion.compareTo(currentVersion)
    }

    /**
     * An unknown comparison counts as zero, so it is neither an upgrade nor a downgrade.
     */
    fun isUpgrade(): Boolean = (getVersionComparison() ?: 0) > 0

    /**
     * Equal versions are split by build number, and a null comparison makes this and isSameBuild
     * both false.
     */
    fun isSameVersionUpdate(): Boolean =
        getVersionComparison() == 0 && toolBuildNumber != getToolForUpdateCurrentBuildNumber()

    fun isSameBuild(): Boolean =
        getVersionComparison() == 0 && toolBuildNumber == getToolForUpdateCurrentBuildNumber()

    fun isNewerVersionInstalled(): Boolean = (getVersionComparison() ?: 0) < 0

    /**
     * The Toolbox app itself goes through updateTo on its well-known channel, and unmanaged only
     * matters for side installs.
     */
    fun install(unmanaged: Boolean) {
        Logger.info("Accepted installation of $toolBuild")
        resetGlobalState()
        if (toolBuild.tool.toolId == WellKnownApplications.toolbox) {
            toolManager.updateTo(WellKnownChannelId.toolbox, toolBuild)
        }
        else {
            toolManager.sideInstall(toolBuild, unmanaged)
        }
    }

    fun update() {
        // The repeated null check smart-casts channelId for updateTo. Outside update mode nothing
        // happens, not even a state reset.
        if (isUpdate() && channelId != null) {
            Logger.info("Accepted update of $toolBuild")
            resetGlobalState()
            toolManager.updateTo(channelId, toolBuild)
        }
    }

    fun cancel() {
        resetGlobalState()
    }

    fun launch() {
        // Returns quietly and leaves the modal state unchanged when there is no channel or no
        // installed tool on it.
        val channelId = channelId ?: return
        val installedTool = toolManager.model.value[channelId] ?: return
        resetGlobalState()
        toolLaunchManager.launchTool(channelId, installedTool.tool.toolId)
    }

    /**
     * Only a FeedjetItem modal is turned back to Normal, and every other state is kept.
     */
    private fun resetGlobalState() {
        uiGlobalState.updateState {
            when (it) {
                is UIModalState.FeedjetItem -> UIModalState.Normal
                else -> it
            }
        }
    }
}
