/*
 * Turns the installed Fleet channels and Fleet's install availability into prioritized launch
 * methods for a project. `externalStateFlow` merges both observed inputs into one `ExternalState`
 * and keeps it as a StateFlow in the given scope. `getLaunchMethods` then reads a snapshot of that
 * state and builds the methods. Only `FileSystemProject` instances get any methods back.
 */
package com.jetbrains.toolbox.project.fleet

import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.project.AvailableToolInstallAndOpenProject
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
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.util.getOrderedTools
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class FleetLaunchMethodUpdater(
    toolManager: ToolManager,
    availableTools: AvailableToolsFacade,
    settingsManager: SettingsManager,
    coroutineScope: CoroutineScope
) : LaunchMethodUpdater<FleetLaunchMethodUpdater.ExternalState>(coroutineScope) {

    data class ExternalState(
        val installedOrderedFleets: List<ChannelId>,
        val isFleetAvailable: Boolean
    )

    private val fleetId = WellKnownApplications.fleet

    /**
     * The flow is built on first access, and eager sharing starts only then. Until both sources
     * have emitted, `combine` produces nothing, so readers see the initial state with an empty
     * list and false.
     */
    override val externalStateFlow: StateFlow<ExternalState> by lazy {
        getOrderedTools(toolManager, settingsManager)
            .map {
                // Keeps only Fleet channels whose tool is not hidden, in the order
                // `getOrderedTools` gives, and reduces each pair to its channel id.
                it.filter { toolChannelPair ->
                    toolChannelPair.second.tool.toolId == fleetId && !toolChannelPair.second.tool.hidden
                }.map { it.first }
            }
            .let {
                combine(
                    it,
                    availableTools.tools.observeToolAvailability(fleetId)
                ) { installedOrderedFleets, isFleetAvailable ->
                    ExternalState(
                        installedOrderedFleets,
                        isFleetAvailable
                    )
                }
            }
            .stateIn(coroutineScope, SharingStarted.Eagerly, ExternalState(listOf(), false))
    }

    override val order: Int = 5

    override suspend fun getLaunchMethods(
        project: Project,
        sources: Collection<ProjectSource>,
        externalState: ExternalState
    ): List<LaunchMethodWithPriority> {
        val orderedFleets = externalState.installedOrderedFleets
        val isFleetAvailable = externalState.isFleetAvailable
        // Each installed channel becomes a PROMOTED open method ranked by its list position, so
        // with two channels the first gets rank 0 and the second rank 1. When Fleet is available,
        // one install method typed OTHER with rank -1 is appended, even if channels are already
        // installed.
        return when (project) {
            is FileSystemProject -> orderedFleets.mapIndexed { index, channelId ->
                LaunchMethodWithPriority(
                    InstalledToolOpenProject(
                        LaunchMethodId("open-$channelId"),
                        channelId
                    ),
                    LaunchMethodPriority(LaunchMethodPriority.Type.PROMOTED, index.toLong())
                )
            } + if (isFleetAvailable) {
                listOf(
                    LaunchMethodWithPriority(
                        AvailableToolInstallAndOpenProject(
                            LaunchMethodId("install-$fleetId"),
                            fleetId
                        ),
                        LaunchMethodPriority(LaunchMethodPriority.Type.OTHER, -1L)
                    )
                )
            } else {
                // No install option is added when Fleet is not available, so only the open methods
                // for installed channels remain.
                listOf()
            }

            else -> listOf()
        }
    }
}
