/*
 * Answers questions about Fleet builds by reading two snapshots: the installed-tool model held by
 * ToolManager and the StateFlow of remotely available tools. Lookups by build number split
 * installed entries by channel state. Idle means the build is ready to use, and any other state
 * means it is still in progress. Remote lookups search the builds of every listed version.
 * removeOldBuilds is the only method that changes anything, and it does so by uninstalling through
 * ToolManager.
 */
package com.jetbrains.toolbox.fleet

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstallSource
import com.jetbrains.toolbox.tools.model.ToolBuild
import kotlinx.coroutines.flow.StateFlow

class FleetManager(
    private val toolManager: ToolManager,
    private val availableTools: StateFlow<AvailableTools>,
    private val buildsNumberToSave: Int = 5,
) {
    /**
     * Any channel state other than Idle counts as installing; the result is the key of the first
     * matching model entry, or null.
     */
    fun getInstalling(buildNumber: BuildNumber): ChannelId? = toolManager.model.value.entries.find {
        it.value.tool.toolId == WellKnownApplications.fleet &&
                it.value.tool.buildNumber == buildNumber &&
                it.value !is ChannelState.Idle
    }?.key

    fun getRemote(buildNumber: BuildNumber): ToolBuild? {
        val fleet = availableTools.value.tools[WellKnownApplications.fleet] ?: return null
        // Flattens versions into (version, build) pairs so the matched build keeps the version it
        // was listed under; if an id appears under two versions, the first pair found wins.
        return fleet.versions.flatMap { vc ->
            vc.builds.map { m -> vc.version to m }
        }.firstOrNull { (_, build) ->
            build.id == buildNumber
        }?.let { (version,build) ->
            ToolBuild(fleet.tool, version, build)
        }
    }

    fun isAnyBuildExists(): Boolean = isAnyLocalBuildExists() || isAnyRemoteBuildExists()

    fun isAnyLocalBuildExists(): Boolean = toolManager.model.value.entries.any() {
        it.value.tool.toolId == WellKnownApplications.fleet
    }

    /**
     * A missing Fleet entry is treated as an empty version list, so the result is false.
     */
    fun isAnyRemoteBuildExists(): Boolean =
        availableTools.value.tools[WellKnownApplications.fleet]?.versions.orEmpty().isNotEmpty()

    // Keeps only the newest automatically installed builds and uninstalls the rest
    fun removeOldBuilds(ignoredBuildNumber: BuildNumber?) {
        // Manual installs and the ignored build are neither counted nor removed; with the default
        // of 5, seven automatic builds sorted newest first lose the two oldest.
        toolManager.model.value.filter {
            it.value.tool.toolId == WellKnownApplications.fleet &&
                    it.value.channel.history.source == InstallSource.InstalledAutomatically &&
                    (ignoredBuildNumber == null || it.value.tool.buildNumber != ignoredBuildNumber)
        }.map { (identity, state) ->
            identity to state.tool.buildNumber
        }.sortedByDescending { it.second }.let {
            it.drop(buildsNumberToSave)
        }.forEach { (identity, _) ->
            toolManager.uninstall(identity)
        }
    }

    /**
     * Mirrors getInstalling but matches only Idle channels, so a build still installing yields
     * null here.
     */
    fun findRequiredBuild(buildNumber: BuildNumber): ChannelId? = toolManager.model.value.entries.find {
        it.value.tool.toolId == WellKnownApplications.fleet &&
                it.value.tool.buildNumber == buildNumber &&
                it.value is ChannelState.Idle
    }?.key
}
