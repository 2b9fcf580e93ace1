/*
 * Works out which Fleet launch options to offer for a project. It merges two state flows into one
 * ExternalState: the installed, visible Fleet channels in their configured order, and whether
 * Fleet can be installed. getLaunchMethods then turns that state into prioritized launch methods.
 * It does not read any state of its own between calls.
 */
package com.jetbrains.toolbox.project.fleet

import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.manager.tool.ToolManagerProvider
import com.jetbrains.toolbox.project.AvailableToolInstallAndOpenProject
import com.jetbrains.toolbox.project.FileSystemProject
import com.jetbrains.toolbox.project.InstalledToolOpenProject
import com.jetbrains.toolbox.project.LaunchMethodId
import com.jetbrains.toolbox.project.LaunchMethodPriority
import com.jetbrains.toolbox.project.LaunchMethodUpdater
import com.jetbrains.toolbox.project.LaunchMethodWithPriority
import com.jetbrains.toolbox.project.Project
import com.jetbrains.toolbox.project.ProjectSource
import com.jetbrains.toolbox.project.VcsRepository
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.hidden
import com.jetbrains.toolbox.util.getOrderedTools
import kotlinx.coroutines.flow.StateFlow

class FleetLaunchMethodUpdater(
    toolManagerProvider: ToolManagerProvider,
    availableToolFlow: StateFlow<AvailableTools>,
    settingsManager: SettingsManager,
) : LaunchMethodUpdater<FleetLaunchMethodUpdater.ExternalState>() {

    private val fleetId: ApplicationType = WellKnownApplications.fleet

    /**
     * Built lazily on first access. The first flow keeps only entries whose tool is Fleet and not
     * hidden, and keeps the ChannelId from each pair in the order getOrderedTools gives. The
     * second flow is true when the available-tools map has a Fleet key. combineStates hands both
     * values to the ExternalState constructor.
     */
    override val externalStateFlow: StateFlow<ExternalState> by lazy {
        combineStates(
            getOrderedTools(toolManagerProvider.toolManager, settingsManager)
                .mapState { tools ->
                    tools
                        .filter { it.second.tool.toolId == fleetId && !it.second.tool.hidden }
                        .map { it.first }
                },
            availableToolFlow.mapState { it.tools.containsKey(fleetId) },
            ::ExternalState
        )
    }

    override val order: Int = 5

    data class ExternalState(
        val installedOrderedFleets: List<ChannelId>,
        val isFleetAvailable: Boolean
    )

    override fun getLaunchMethods(
        project: Project,
        sources: Collection<ProjectSource>,
        externalState: ExternalState
    ): List<LaunchMethodWithPriority> {
        val orderedFleets = externalState.installedOrderedFleets
        val isFleetAvailable = externalState.isFleetAvailable

        /**
         * Only file-system projects and VCS repositories get Fleet options. Any other project type
         * gets an empty list, even when Fleet is installed.
         */
        if (project !is FileSystemProject && project !is VcsRepository) {
            return emptyList()
        }

        /**
         * Each installed channel becomes a PROMOTED "open" method, and its list position is its
         * index within that type. For example, channels [a, b] give open-a with index 0 and open-b
         * with index 1.
         */
        val installed = orderedFleets.mapIndexed { index, channelId ->
            LaunchMethodWithPriority(
                launch = InstalledToolOpenProject(
                    id = LaunchMethodId("open-$channelId"),
                    installedToolChannelId = channelId
                ),
                priority = LaunchMethodPriority(
                    type = LaunchMethodPriority.Type.PROMOTED,
                    indexWithinType = index.toLong()
                )
            )
        }

        /**
         * The install option depends only on availability, so it can appear next to installed
         * channels. It is typed OTHER with a fixed index of -1.
         */
        val available = if (isFleetAvailable) {
            listOf(
                LaunchMethodWithPriority(
                    launch = AvailableToolInstallAndOpenProject(
                        id = LaunchMethodId("install-$fleetId"),
                        toolId = fleetId
                    ),
                    priority = LaunchMethodPriority(
                        type = LaunchMethodPriority.Type.OTHER,
                        indexWithinType = -1
                    )
                )
            )
        } else {
            emptyList()
        }

        /**
         * Installed channels come first, in their order, followed by the install option if there
         * is one.
         */
        return installed + available
    }
}
