/*
 * Builds the Fleet launch options for a project from two tool sources. A lazily created flow
 * merges the user-ordered installed tools with the catalogue of installable tools into one
 * ExternalState. It starts eagerly in the given scope with an empty, unavailable state.
 * getLaunchMethods turns such a state into open entries for installed channels and an optional
 * install entry, but only for file-system projects.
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
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.hidden
import com.jetbrains.toolbox.util.getOrderedTools
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class FleetLaunchMethodUpdater(
  toolManager: ToolManager,
  availableToolFlow: StateFlow<AvailableTools>,
  settingsManager: SettingsManager,
  coroutineScope: CoroutineScope
) : LaunchMethodUpdater<FleetLaunchMethodUpdater.ExternalState>(coroutineScope) {

  /**
   * This one id filters installed tools, checks the catalogue key and names the install entry, so
   * all three refer to the same application.
   */
  private val fleetId = WellKnownApplications.fleet

  override val order: Int = 5

  // Installed, non-hidden Fleet channels in the user's order, combined with whether Fleet can be installed
  override val externalStateFlow: StateFlow<ExternalState> by lazy {
    // Because combine only emits after both upstream flows have produced a value, subscribers see
    // the empty initial state until the ordered tools and the catalogue have each emitted once.
    toolManager.getOrderedTools(settingsManager)
      .map { tools ->
        tools
          .filter { it.second.tool.toolId == fleetId && !it.second.tool.hidden }
          .map { it.first }
      }
      .combine(availableToolFlow.map { it.tools.containsKey(fleetId) }) { tools, available -> ExternalState(tools, available) }
      .stateIn(coroutineScope, SharingStarted.Eagerly, ExternalState(emptyList(), false))
  }

  /**
   * Holds the channel ids in the order they should be offered, plus whether the catalogue lists
   * Fleet. As a data class, two states with the same values compare equal.
   */
  data class ExternalState(val installedOrderedFleets: List<ChannelId>, val isFleetAvailable: Boolean)

  override fun getLaunchMethods(
    project: Project,
    sources: Collection<ProjectSource>,
    externalState: ExternalState
  ): List<LaunchMethodWithPriority> {
    /**
     * With three channels a, b and c, the open entries get priorities 3, 2 and 1. The install
     * entry's -1 sits below all of them.
     */
    val orderedFleets = externalState.installedOrderedFleets
    val isFleetAvailable = externalState.isFleetAvailable
    /**
     * Any project that is not a FileSystemProject gets no entries, even when Fleet is installed.
     */
    return when (project) {
      is FileSystemProject -> {
        // One PROMOTED entry per installed channel. The priority value falls as the index rises, so the user's
        // channel order is kept (for example 2, 1). The OTHER install entry is appended whenever
        // Fleet is in the available tools, even if channels are already installed.
        orderedFleets.mapIndexed { index, channel ->
          LaunchMethodWithPriority(
            InstalledToolOpenProject(
              LaunchMethodId("open-$channel"),
              channel,
              null,
            ),
            LaunchMethodPriority(LaunchMethodPriority.Type.PROMOTED, (orderedFleets.size - index).toLong())
          )
        } + if (isFleetAvailable) listOf(
          LaunchMethodWithPriority(
            AvailableToolInstallAndOpenProject(
              LaunchMethodId("install-$fleetId"),
              fleetId,
              null
            ),
            LaunchMethodPriority(LaunchMethodPriority.Type.OTHER, -1)
          )
        ) else emptyList()
      }
      else -> emptyList()
    }
  }
}
