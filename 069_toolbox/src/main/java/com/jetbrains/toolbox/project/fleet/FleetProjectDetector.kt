/*
 * Keeps a flow of detected Fleet projects filled by four coroutines started at construction. One
 * combines the stable Fleet build offered by available tools with the installed Fleet channels
 * into a list of sources. Another scans every source again whenever that list changes and adds the
 * results to the state. Changes to watched paths and explicit refresh requests trigger a parse or
 * a full scan whose result replaces the state.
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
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
     * Three coroutines write here: file changes and refreshes replace the whole collection, while
     * source scans add to it. Readers see it through state.
     */
    private val _state = MutableStateFlow<Collection<DetectedProject>>(emptySet())
    override val state: StateFlow<Collection<DetectedProject>> = _state.asStateFlow()

    /**
     * Recomputed each time either the stable build or the installed model emits, and consumed by
     * the collectLatest below.
     */
    private val sources = MutableStateFlow(emptyList<FleetSource>())

    init {
        // Registering the watch before the collectors start lets changes under the recent-ships
        // path reach the debounced collector.
        fileSystemWatcher.watch(fleetProjectScanner.recentShips)
        coroutineScope.launch {
            val fleetFlow = availableTools.builds.observeStableToolBuild(WellKnownApplications.fleet)
            combine(fleetFlow, toolManager.model) { fleetStableBuild, installed ->
                installedFleetSources(installed) + availableFleetSources(fleetStableBuild)
            }
                .collect { sources.value = it }
        }
        // UNDISPATCHED runs the collector in the current thread until its first suspension, so it
        // is subscribed before the constructor returns.
        coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
            fileSystemWatcher.paths
                .debounceBufferedMillis(5_000)
                .collect { (_, paths) ->
                    fleetProjectScanner.parse(paths) { id, path, remoteUri -> newFleetProject(id, path, remoteUri) }
                        .also { projects -> _state.emit(projects) }
                }
        }
        coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
            projectRefreshTrigger.refreshRequests
                .collect {
                    // The snapshot is taken before scanning and handed to maxBy. A new value is
                    // emitted only when maxBy returns non-null.
                    val currentState = state.value
                    fleetProjectScanner.scan { id, path, remoteUri -> newFleetProject(id, path, remoteUri) }
                        .maxBy(currentState)
                        ?.also { _state.emit(it) }
                }
        }
        coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
            sources.collectLatest { sources ->
                coroutineScope {
                    // One scan per source; a newer source list cancels the running scans
                    for (source in sources) {
                        // Each source gets its own child coroutine, so a slow scan does not delay
                        // the others.
                        launch {
                            val projects = fleetProjectScanner.scan(source) { id, path, remoteUri ->
                                newFleetProject(id, path, remoteUri)
                            }
                            // update retries its lambda on contention, so concurrent children do
                            // not lose each other's additions.
                            _state.update { it + projects.fleetProjects() }
                        }
                    }
                }
            }
        }
    }

    /**
     * For example, two installed Fleet channels give two sources, each with its channel id and
     * version name. Channels of other tools are dropped.
     */
    private fun installedFleetSources(installed: Map<ChannelId, ChannelState>) = installed
        .filterValues { it.tool.toolId == WellKnownApplications.fleet }
        .map { (channelId, channelState) -> FleetSource(channelId, channelState.tool.versionName) }

    /**
     * A null build yields an empty list. Otherwise it yields one source with no channel id, named
     * by the major version.
     */
    private fun availableFleetSources(available: ToolBuild?) = listOfNotNull(
        available?.let { FleetSource(null, it.version.majorVersion.name) }
    )
}
