/*
 * Turns two inputs into launch methods for Air projects: the installed Air channels in the user's
 * tool order, and whether a stable Air build is available. combine emits a new ExternalState once
 * both inputs have a value, and again whenever either changes. getLaunchMethods maps that state
 * onto a priority-ranked list for each project.
 */
package com.jetbrains.toolbox.project.air

import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.project.AirWorkspace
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
import com.jetbrains.toolbox.tools.provider.AvailableToolsVersion
import com.jetbrains.toolbox.tools.provider.BuildPredicate
import com.jetbrains.toolbox.tools.provider.queryBuildOrNull
import com.jetbrains.toolbox.util.getOrderedTools
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map

/**
 * Offers the Air projects (single paths and workspaces) an "open" launch method for each installed,
 * visible Air channel, in the user's tool order, and an "install and open" one while a stable Air
 * build is available.
 */
class AirLaunchMethodUpdater(
  toolManager: ToolManager,
  private val airToolFacade: AvailableToolsFacade,
  settingsManager: SettingsManager,
  scope: CoroutineScope,
) : LaunchMethodUpdater<AirLaunchMethodUpdater.ExternalState>() {

  /**
   * installedOrderedAirs keeps the user's tool order, and the priorities in getLaunchMethods are
   * derived from that order.
   */
  data class ExternalState(
    val installedOrderedAirs: List<ChannelId>,
    val isAirAvailable: Boolean,
  )

  private val airId = WellKnownApplications.air

  /**
   * Non-Air tools and hidden Air channels are dropped before the channel ids are taken, so a
   * hidden channel gets no open method. Availability asks only for a latest stable build, queried
   * against at least the catalogue version just observed.
   */
  override val externalStateFlow: Flow<ExternalState> = combine(
    toolManager.getOrderedTools(settingsManager).map { tools ->
      tools.filter { (_, state) -> state.tool.toolId == airId && !state.tool.hidden }.map { it.first }
    },
    airToolFacade.observeAvailableToolsVersion().map { version ->
      airToolFacade.builds.queryBuildOrNull(BuildPredicate.latestStable(airId), AvailableToolsVersion.Min(version)) != null
    },
  ) { installedOrderedAirs, isAirAvailable -> ExternalState(installedOrderedAirs, isAirAvailable) }

  override val order: Int = 5

  /**
   * Priorities count down along the list. With three installed channels, the first gets PROMOTED
   * 3, the second 2 and the third 1, so the values follow the user's order with the first largest.
   */
  override suspend fun getLaunchMethods(
    project: Project,
    sources: Collection<ProjectSource>,
    externalState: ExternalState,
  ): List<LaunchMethodWithPriority> = when (project) {
    is FileSystemProject, is AirWorkspace -> externalState.installedOrderedAirs.mapIndexed { index, channelId ->
      LaunchMethodWithPriority(
        InstalledToolOpenProject(LaunchMethodId("open-$channelId"), channelId),
        LaunchMethodPriority(LaunchMethodPriority.Type.PROMOTED, (externalState.installedOrderedAirs.size - index).toLong())
      )
    } + if (externalState.isAirAvailable) {
      // Added whenever a stable build exists, even if Air channels are installed. Its id comes
      // from the Air tool id rather than from a channel, and its priority is OTHER -1.
      listOf(
        LaunchMethodWithPriority(
          AvailableToolInstallAndOpenProject(LaunchMethodId("install-$airId"), airId),
          LaunchMethodPriority(LaunchMethodPriority.Type.OTHER, -1L)
        )
      )
    } else {
      // Without a stable build only the open methods remain, so a project with no installed
      // channel gets none. Project types other than these two always get an empty list.
      emptyList()
    }

    else -> emptyList()
  }
}
