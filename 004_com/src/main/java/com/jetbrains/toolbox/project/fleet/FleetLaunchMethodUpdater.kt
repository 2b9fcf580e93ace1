/*
 * Supplies launch methods for file-system projects, based on the installed and installable Fleet
 * tools. The external state combines two flows: the ordered tool list, filtered to non-hidden
 * Fleet entries and reduced to their channel ids, and whether Fleet is available to install. A new
 * ExternalState is emitted whenever either flow changes. getLaunchMethods then turns that state
 * into one promoted open method per installed channel, plus an optional install method.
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
import com.jetbrains.toolbox.tools.model.hidden
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.util.getOrderedTools
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map

class FleetLaunchMethodUpdater(
    toolManager: ToolManager,
    availableTools: AvailableToolsFacade,
    settingsManager: SettingsManager,
    coroutineScope: CoroutineScope
) : LaunchMethodUpdater<FleetLaunchMethodUpdater.ExternalState>(coroutineScope) {

    private val fleetId = WellKnownApplications.fleet

    /**
     * Holds everything outside the project that getLaunchMethods needs; as a data class, two equal
     * snapshots compare equal.
     */
    data class ExternalState(
        val installedOrderedFleets: List<ChannelId>,
        val isFleetAvailable: Boolean
    )

    /**
     * combine emits only after both flows have produced a value, and the channel order kept from
     * getOrderedTools sets the promoted priorities below.
     */
    override val externalStateFlow: Flow<ExternalState> = combine(
        getOrderedTools(toolManager, settingsManager)
            .map { installableTools ->
                installableTools
                    .filter { (_, tool) -> tool.tool.toolId == fleetId && !tool.tool.hidden }
                    .map { (channelId, _) -> channelId }
            },
        availableTools.tools.observeToolAvailability(fleetId),
        ::ExternalState
    )

    override val order: Int = 5

    override suspend fun getLaunchMethods(
        project: Project,
        sources: Collection<ProjectSource>,
        externalState: ExternalState
    ): List<LaunchMethodWithPriority> {
        val installedOrderedFleets = externalState.installedOrderedFleets
        val isFleetAvailable = externalState.isFleetAvailable

        // Other kinds of project get no methods. Example: with installed channels A and B and
        // Fleet available, the result is open-A at PROMOTED 0, open-B at PROMOTED 1, then the
        // install method at OTHER -1.
        return when (project) {
            is FileSystemProject -> installedOrderedFleets
                .mapIndexed<ChannelId, LaunchMethodWithPriority> { index, versionId ->
                    LaunchMethodWithPriority(
                        InstalledToolOpenProject(
                            LaunchMethodId("open-${versionId}"),
                            versionId,
                            null
                        ),
                        LaunchMethodPriority(LaunchMethodPriority.Type.PROMOTED, index.toLong())
                    )
                } + if (isFleetAvailable) {
                // The install entry is keyed by the Fleet application id rather than by a channel,
                // so at most one appears, whatever the number of installed channels.
                listOf(
                    LaunchMethodWithPriority(
                        AvailableToolInstallAndOpenProject(
                            LaunchMethodId("install-${fleetId}"),
                            fleetId,
                            null
                        ),
                        LaunchMethodPriority(LaunchMethodPriority.Type.OTHER, -1L)
                    )
                )
            } else {
                emptyList()
            }

            else -> emptyList()
        }
    }
}
