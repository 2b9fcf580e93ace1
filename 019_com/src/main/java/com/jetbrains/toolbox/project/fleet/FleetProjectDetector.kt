/*
 * Keeps a state flow of detected Fleet projects by scanning a list of Fleet sources. The sources
 * come from installed Fleet channels plus the latest stable available Fleet build, and are kept in
 * a shared flow. Three collectors rerun the scanner and pipe its output into the state: on
 * file-watcher events, on refresh triggers, and whenever the sources change.
 */
package com.jetbrains.toolbox.project.fleet

import com.jetbrains.toolbox.common.io.FileSystemWatcher
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.project.DetectedProject
import com.jetbrains.toolbox.project.ProjectDetector
import com.jetbrains.toolbox.project.ProjectRefreshTrigger
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolBuild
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
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.launch

class FleetProjectDetector(
  fleetProjectScanner: FleetProjectScanner,
  availableTools: AvailableToolsFacade,
  toolManager: ToolManager,
  fileSystemWatcher: FileSystemWatcher,
  projectRefreshTrigger: ProjectRefreshTrigger,
  coroutineScope: CoroutineScope,
) : ProjectDetector {

  /**
   * Holds an empty set until a scan first emits; all three scan loops write into it.
   */
  private val _state: MutableStateFlow<Collection<DetectedProject>> = MutableStateFlow(emptySet())
  override val state: StateFlow<Collection<DetectedProject>> = _state.asStateFlow()
  /**
   * Written only by the combine collector and read by every scan loop; it stays an empty list
   * until the first combine result arrives.
   */
  private val sources = MutableStateFlow<Collection<FleetSource>>(emptyList())

  init {
    // Watches the scanner's recentShips location; events from the watcher drive the first rescan
    // loop below.
    fileSystemWatcher.watch(fleetProjectScanner.recentShips)
    coroutineScope.launch {
      // combine emits only after both flows have emitted once, then again on each new value from
      // either, so the sources follow installs and available-tool updates.
      combine(availableTools.observeAvailableToolsVersion(), toolManager.model) { toolsVdfVersion, installedTools: Map<ChannelId, ChannelState> ->
        val availableBuild = availableTools.builds.queryBuildOrNull(
          BuildPredicate.Single.LastStable(WellKnownApplications.fleet),
          AvailableToolsVersion.Min(toolsVdfVersion)
        )
        // Installed sources keep their channel id, while the available build adds one source with
        // a null channel. For example, two installed Fleet channels and one stable build give
        // three sources.
        installedTools.installedFleetSources() + availableBuild.availableFleetSources()
      }.collect { sources.value = it }
    }
    // Rescan the known sources whenever the watched recent-ships location changes
    coroutineScope.launch(CoroutineStart.UNDISPATCHED) {
      fileSystemWatcher.events.collectLatest {
        // Reads sources.value at event time; collectLatest cancels an unfinished scan when the
        // next event arrives.
        fleetProjectScanner.scan(sources.value).collect(_state)
      }
    }
    coroutineScope.launch(CoroutineStart.UNDISPATCHED) {
      projectRefreshTrigger.refreshTrigger.collectLatest {
        // flatMapLatest restarts the scan on each sources change, and this collection runs until
        // the next trigger cancels it.
        sources.flatMapLatest(fleetProjectScanner::scan).collect(_state)
      }
    }
    coroutineScope.launch(CoroutineStart.UNDISPATCHED) {
      // Each new source list cancels the scan of the previous one.
      sources.collectLatest {
        fleetProjectScanner.scan(it).collect(_state)
      }
    }
  }

  /**
   * Keeps only channels whose tool is Fleet, turning each into a source keyed by its channel id
   * and version name.
   */
  private fun Map<ChannelId, ChannelState>.installedFleetSources(): List<FleetSource> = filter { (_, value) ->
    value.tool.toolId == WellKnownApplications.fleet
  }.map { (key, value) ->
    FleetSource(key, value.tool.versionName)
  }

  /**
   * A null build gives an empty list; otherwise it gives one source with no channel, named by the
   * build's major version.
   */
  private fun ToolBuild?.availableFleetSources(): List<FleetSource> = listOfNotNull(
    this?.let { FleetSource(null, it.version.majorVersion.name) }
  )
}
