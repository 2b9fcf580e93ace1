/*
 * Offers Rider as a way to open file-system projects that have a Visual Studio source. Two flows
 * feed one ExternalState: the ordered tool list, filtered to installed Rider channels, and the
 * available-tools feed, reduced to whether Rider can be installed. getLaunchMethods turns that
 * state into one open method per installed channel, plus an install-and-open method when Rider is
 * available.
 */
package com.jetbrains.toolbox.project.vs

import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.manager.tool.ToolManagerProvider
import com.jetbrains.toolbox.project.AvailableToolInstallAndOpenProject
import com.jetbrains.toolbox.project.ExternalToolProjectSource
import com.jetbrains.toolbox.project.FileSystemProject
import com.jetbrains.toolbox.project.InstalledToolOpenProject
import com.jetbrains.toolbox.project.LaunchMethodId
import com.jetbrains.toolbox.project.LaunchMethodPriority
import com.jetbrains.toolbox.project.LaunchMethodUpdater
import com.jetbrains.toolbox.project.LaunchMethodWithPriority
import com.jetbrains.toolbox.project.Project
import com.jetbrains.toolbox.project.ProjectSource
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.hidden
import com.jetbrains.toolbox.util.getOrderedTools

import kotlinx.coroutines.flow.StateFlow

class RiderLaunchMethodUpdater(
    toolManagerProvider: ToolManagerProvider,
    availableToolFlow: StateFlow<AvailableTools>,
    settingsManager: SettingsManager
) : LaunchMethodUpdater<RiderLaunchMethodUpdater.ExternalState>() {

    /**
     * Snapshot consumed by getLaunchMethods; installedRiders keeps the order given by
     * getOrderedTools, which sets each channel's priority.
     */
    data class ExternalState(
        val installedRiders: List<Pair<ChannelId, ChannelState>>,
        val isRiderAvailable: Boolean,
    )

    private val rider: ApplicationType = WellKnownApplications.rider

    override val order = 4

    /**
     * Built on first access; combining the two mapped flows means a change in either the installed
     * tools or the available tools yields a new ExternalState.
     */
    override val externalStateFlow: StateFlow<ExternalState> by lazy {
        toolManagerProvider.toolManager.getOrderedTools(settingsManager)
            .mapState(::filterRiders)
            .combineStates(availableToolFlow.mapState { isRiderAvailable(it) }, ::ExternalState)
    }

    /**
     * Drops non-Rider tools and hidden Rider channels while keeping the incoming order, so list
     * position still reflects the ordering from the settings.
     */
    private fun filterRiders(tools: List<Pair<ChannelId, ChannelState>>) = tools.filter {
        it.second.tool.toolId == rider && !it.second.tool.hidden
    }

    private fun isRiderAvailable(it: AvailableTools) = it.tools.containsKey(rider)

    override suspend fun getLaunchMethods(
        project: Project,
        sources: Collection<ProjectSource>,
        externalState: ExternalState
    ): List<LaunchMethodWithPriority> {
        // Only file-system projects qualify, and only when at least one source is an external
        // Visual Studio source; otherwise no Rider methods are offered.
        if (project !is FileSystemProject)
            return emptyList()
        val supportVS = sources
            .filterIsInstance<ExternalToolProjectSource>()
            .any { it.externalTool == ExternalToolProjectSource.Tool.VISUAL_STUDIO }
        if (!supportVS)
            return emptyList()

        // With three installed channels the open methods get priorities 3, 2 and 1, each of type
        // SIMILAR_METHOD_USED.
        val installedRiders = externalState.installedRiders
        val isRiderAvailable = externalState.isRiderAvailable

        // The priority value falls as the position in the ordered list rises, so the first
        // installed Rider ranks highest.
        val installedMethods = installedRiders.mapIndexed { index, tool ->
            LaunchMethodWithPriority(
                InstalledToolOpenProject(LaunchMethodId("open-${tool.first}"), tool.first),
                LaunchMethodPriority(LaunchMethodPriority.Type.SIMILAR_METHOD_USED, (installedRiders.size - index).toLong())
            )
        }

        // The install method is appended after the open methods with type OTHER and value 0, and
        // is left out entirely when Rider is not in the available tools.
        return (installedMethods + if (isRiderAvailable) listOf(
            LaunchMethodWithPriority(
                AvailableToolInstallAndOpenProject(LaunchMethodId("install-$rider"), rider),
                LaunchMethodPriority(LaunchMethodPriority.Type.OTHER, 0)
            )
        ) else emptyList())
    }
}
