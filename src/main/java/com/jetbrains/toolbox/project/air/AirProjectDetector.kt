/*
 * Keeps a flow of detected Air projects in step with the Air sources to scan. One coroutine turns
 * tool and catalogue changes into the current source list. Three others each run a scan over that
 * list: on source changes, on recent-ships file events and on refresh requests. Every scan
 * overwrites the state, so the most recent trigger wins.
 */
package com.jetbrains.toolbox.project.air

import com.jetbrains.toolbox.common.io.FileSystemWatcher
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.project.DetectedProject
import com.jetbrains.toolbox.project.ProjectDetector
import com.jetbrains.toolbox.project.ProjectRefreshTrigger
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.AvailableToolsVersion
import com.jetbrains.toolbox.tools.provider.BuildPredicate
import com.jetbrains.toolbox.tools.provider.queryBuildOrNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

/**
 * Detects the projects Air lists in its recent-ships file, for every installed Air channel and,
 * when one is available, the stable Air build. It rescans when the Air sources change, when the
 * file changes and on every refresh request; each scan replaces the whole state.
 */
class AirProjectDetector(
  private val projectScanner: AirProjectScanner,
  private val airToolFacade: AvailableToolsFacade,
  toolManager: ToolManager,
  fileSystemWatcher: FileSystemWatcher,
  projectRefreshTrigger: ProjectRefreshTrigger,
  scope: CoroutineScope,
) : ProjectDetector {
  private val _state = MutableStateFlow<Collection<DetectedProject>>(emptySet())
  override val state: StateFlow<Collection<DetectedProject>> = _state.asStateFlow()

  /**
   * Written by the source-building coroutine and read by scan, which always uses whichever list is
   * current at that moment.
   */
  private val sources = MutableStateFlow<Collection<AirSource>>(emptyList())

  init {
    // Watching the recent-ships file is what makes its changes appear on fileSystemWatcher.events.
    fileSystemWatcher.watch(projectScanner.recentShips)
    scope.launch {
      // The available source is queried inside this suspend lambda on each emission of either
      // input.
      combine(airToolFacade.observeAvailableToolsVersion(), toolManager.model) { version, installed ->
        installedAirSources(installed) + availableAirSources(version)
      }.collect { sources.value = it }
    }
    // UNDISPATCHED subscribes during init. Because sources is a StateFlow, the first scan runs at
    // once with the empty starting list.
    scope.launch(start = CoroutineStart.UNDISPATCHED) {
      sources.collectLatest { scan() }
    }
    scope.launch(start = CoroutineStart.UNDISPATCHED) {
      // Only events for the recent-ships file trigger a rescan.
      fileSystemWatcher.events.filter { it.file == projectScanner.recentShips }.collectLatest { scan() }
    }
    scope.launch(start = CoroutineStart.UNDISPATCHED) {
      // A SharedFlow delivers only events emitted after subscription, and UNDISPATCHED makes that
      // subscription happen within init.
      projectRefreshTrigger.events.collectLatest { scan() }
    }
  }

  /**
   * Not suspending, so collectLatest cannot cancel a scan that is already running; a newer trigger
   * waits for it to finish.
   */
  private fun scan() {
    _state.value = projectScanner.scanSources(sources.value)
  }

  /**
   * An installed source carries its channel id and the installed version name.
   */
  private fun installedAirSources(installed: Map<ChannelId, ChannelState>) = installed
    .filterValues { it.tool.toolId == WellKnownApplications.air }
    .map { (channelId, channelState) -> AirSource(channelId, channelState.tool.versionName) }

  /**
   * Empty when no stable Air build is known. The source has no channel id.
   */
  private suspend fun availableAirSources(version: Long) = listOfNotNull(
    airToolFacade.builds.queryBuildOrNull(BuildPredicate.latestStable(WellKnownApplications.air), AvailableToolsVersion.Min(version))
      ?.let { AirSource(null, it.version.majorVersion.name) }
  )
}
