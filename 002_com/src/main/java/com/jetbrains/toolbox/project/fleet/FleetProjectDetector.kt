/*
 * Keeps a live collection of detected Fleet projects by passing a set of Fleet sources to
 * FleetProjectScanner. The sources are rebuilt whenever the available tools or the tool manager
 * model change: one per installed Fleet channel, plus at most one for the available release. Three
 * collectors write scan results into the shared state. Each uses collectLatest, so a newer event
 * cancels a scan still running.
 */
package com.jetbrains.toolbox.project.fleet

import com.jetbrains.toolbox.common.io.FileSystemWatcher
import com.jetbrains.toolbox.manager.tool.ToolManagerProvider
import com.jetbrains.toolbox.project.DetectedProject
import com.jetbrains.toolbox.project.ProjectDetector
import com.jetbrains.toolbox.project.ProjectRefreshTrigger
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Up to date list of user's Fleet projects.
 * The list is rescanned when the recent ships file changes, on refresh triggers and when Fleet availability states change.
 */
class FleetProjectDetector(fleetProjectScanner: FleetProjectScanner, availableTools: StateFlow<AvailableTools>, toolManagerProvider: ToolManagerProvider, fileSystemWatcher: FileSystemWatcher, projectRefreshTrigger: ProjectRefreshTrigger, coroutineScope: CoroutineScope) : ProjectDetector {

  private val _state: MutableStateFlow<Collection<DetectedProject>> = MutableStateFlow(emptySet())
  override val state: StateFlow<Collection<DetectedProject>> = _state.asStateFlow()

  /**
   * Starts empty, so the first scan runs with no sources until the combine below emits.
   */
  private val sources = MutableStateFlow<Collection<FleetSource>>(emptyList())

  private fun installedFleetSources(installed: Map<ChannelId, ChannelState>): List<FleetSource> =
    this.run {
      // Only installed channels whose tool is Fleet are kept, giving one source per channel with
      // that channel's version name.
      installed.filterValues { it.tool.toolId == WellKnownApplications.Fleet }.map {
        FleetSource(it.key, it.value.tool.versionName, null)
      }
    }

  private fun availableFleetSources(available: AvailableTools): List<FleetSource> =
    listOfNotNull(this.run {
      available.tools[WellKnownApplications.Fleet]?.let {
        // This source has no channel, and its version is the stable release's major version name.
        FleetSource(null, it.stableVersionWithBuilds.version.majorVersion.name, null)
      }
    })

  init {
    fileSystemWatcher.addWatchRoot(fleetProjectScanner.localStorage)

    coroutineScope.launch {
      combine(availableTools, toolManagerProvider.toolManager.model) { available, installed ->
        installedFleetSources(installed) + availableFleetSources(available)
      }.collect { sources.value = it }
    }

    // UNDISPATCHED starts collecting right away, before init moves on to the next launch.
    coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
      fileSystemWatcher.events.collectLatest {
        if (it.file == fleetProjectScanner.recentShips) {
          // Other file events are ignored, and the scan reads the sources snapshot current at that
          // moment.
          _state.value = fleetProjectScanner.scanSources(sources.value)
        }
      }
    }

    coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
      projectRefreshTrigger.events.collectLatest {
        _state.value = fleetProjectScanner.scanSources(sources.value)
      }
    }

    coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
      // A StateFlow replays its current value, so this also runs the first scan on start.
      sources.collectLatest {
        _state.value = fleetProjectScanner.scanSources(it)
      }
    }
  }
}
