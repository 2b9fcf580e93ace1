/*
 * Offers Rider launch methods for file-system projects that have a Visual Studio external-tool
 * source. A lazily built state flow combines the ordered installed tool channels, filtered to
 * visible Rider channels, with whether Rider can be installed. It starts eagerly with an empty,
 * unavailable state. getLaunchMethods reads one snapshot of that state and returns one open method
 * per installed Rider channel, then one install method when Rider is available.
 */
package com.jetbrains.toolbox.project.vs

import com.jetbrains.toolbox.manager.tool.ToolManager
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
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.hidden
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.util.getOrderedTools

import kotlin.Pair

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class RiderLaunchMethodUpdater(toolManager: ToolManager, availableTools: AvailableToolsFacade, settingsManager: SettingsManager, coroutineScope: CoroutineScope) :
  LaunchMethodUpdater<RiderLaunchMethodUpdater.ExternalState>(coroutineScope) {
  private val rider = WellKnownApplications.rider

  override val externalStateFlow: StateFlow<ExternalState> by lazy {
    // The filter keeps the order from getOrderedTools, and that order later becomes each open
    // method's priority value.
    val installedTools = getOrderedTools(toolManager, settingsManager).map { it.filter { (_, channelState) -> channelState.tool.toolId == rider && !channelState.tool.hidden } }

    // Until both sources emit, the initial state yields no methods at all, not even an install
    // method.
    combine(installedTools, availableTools.tools.observeToolAvailability(rider), ::ExternalState).stateIn(coroutineScope, SharingStarted.Eagerly,
      ExternalState(emptyList(), false))
  }

  override val order: Int
    get() = 4

  override suspend fun getLaunchMethods(project: Project, sources: Collection<ProjectSource>, externalState: ExternalState): List<LaunchMethodWithPriority> {
    if (project !is FileSystemProject) {
      return emptyList()
    }

    val destination = sources.filterIsInstance<ExternalToolProjectSource>()
    // Sources for any other external tool give no methods, even when Rider is installed.
    if (!destination.any { it.externalTool == ExternalToolProjectSource.Tool.VISUAL_STUDIO }) return emptyList()
    val (installedRiders, isRiderAvailable) = externalState

    // The list index is the priority value, so with two installed channels the second gets
    // SIMILAR_METHOD_USED with value 1, and each id is "open-" followed by that channel id.
    val openWithInstalledRider = installedRiders.mapIndexed { index, tool ->
      LaunchMethodWithPriority(
        InstalledToolOpenProject(LaunchMethodId("open-${tool.first}"), tool.first, null),
        LaunchMethodPriority(LaunchMethodPriority.Type.SIMILAR_METHOD_USED, index.toLong())
      )
    }

    // The install method has type OTHER with value 0 and is placed after every open method.
    val installRider = if (isRiderAvailable)
      listOf(
        LaunchMethodWithPriority(
          AvailableToolInstallAndOpenProject(LaunchMethodId("install-$rider"), rider, null),
          LaunchMethodPriority(LaunchMethodPriority.Type.OTHER, 0)
        )
      )
    else emptyList()

    return openWithInstalledRider + installRider
  }

  data class ExternalState(val installedRiders: List<Pair<ChannelId, ChannelState>>, val isRiderAvailable: Boolean)
}
