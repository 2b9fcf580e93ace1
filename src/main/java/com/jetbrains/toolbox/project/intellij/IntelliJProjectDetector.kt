/*
 * Keeps a state flow of projects found in IntelliJ recent-projects files, rescanning every file
 * when a refresh trigger fires, when the available tools version changes, or when the tool model
 * changes in a way that matters. A full scan asks the scanner for the current file list, then
 * updates the file watcher under a mutex so that only added paths start being watched and only
 * removed paths stop. A watcher event for a known file rescans just that file and replaces the
 * sources that came from it in the current state.
 */
package com.jetbrains.toolbox.project.intellij

import com.jetbrains.toolbox.common.coroutines.flow.onChange
import com.jetbrains.toolbox.common.io.FileSystemWatcher
import com.jetbrains.toolbox.intellij.intellij
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.project.DetectedProject
import com.jetbrains.toolbox.project.ManagedToolProjectSource
import com.jetbrains.toolbox.project.ProjectDetector
import com.jetbrains.toolbox.project.ProjectRefreshTrigger
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okio.Path
import org.tinylog.kotlin.Logger

class IntelliJProjectDetector(
  private val availableToolsFacade: AvailableToolsFacade,
  private val toolManager: ToolManager,
  private val projectScanner: IntelliJProjectScanner,
  private val fileSystemWatcher: FileSystemWatcher,
  private val projectRefreshTrigger: ProjectRefreshTrigger,
  coroutineScope: CoroutineScope
) : ProjectDetector {

  /**
   * The file list from the last full scan. Watcher events are matched against it, and it is
   * written only while fileWatcherLock is held.
   */
  internal var recentProjectsFiles: Collection<RecentProjectsFile> = emptySet()

  private val fileWatcherLock = Mutex()

  internal val _state = MutableStateFlow<Collection<DetectedProject>>(emptySet())

  override val state: StateFlow<Collection<DetectedProject>> = _state.asStateFlow()

  init {
    coroutineScope.launch {
      fileSystemWatcher.events.collect { event ->
        val matchingRecentProjectsFiles = recentProjectsFiles.filter { event.file == it.path }.toSet()
        if (matchingRecentProjectsFiles.isEmpty()) return@collect
        Logger.debug("Detecting IntelliJ projects from '${event.file}' because of file watcher event")
        val updatedProjects = doScan(matchingRecentProjectsFiles)
        val matchingRecentProjectsFilePaths = matchingRecentProjectsFiles.map { it.path }.toSet()
        // A project with sources from files A and B keeps only its B source when A changes. A
        // project whose only source was A is dropped. The fresh results for A are then added.
        _state.update { prev ->
          prev.mapNotNull { project ->
            val updatedSource =
              project.sources.filterNot { it is ManagedToolProjectSource && it.sourceFile in matchingRecentProjectsFilePaths }
                .toSet()
            if (updatedSource.isEmpty()) {
              return@mapNotNull null // Remove project, since it has no more associated sources
            }
            project.copy(sources = updatedSource)
          }.toSet() + updatedProjects
        }
      }
    }
    // UNDISPATCHED starts collecting refresh events at once, up to the first suspension, before
    // init goes on. collectLatest cancels an unfinished scan when a newer trigger arrives.
    coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
      projectRefreshTrigger.events.collectLatest {
        _state.value = doScan()
      }
    }
    coroutineScope.launch {
      toolManager.model.onChange { prev, next ->
        if (shouldScanOnModelChange(prev, next)) {
          _state.value = doScan()
        }
      }
    }
    coroutineScope.launch {
      availableToolsFacade.observeAvailableToolsVersion().collectLatest {
        _state.value = doScan()
      }
    }
  }

  internal fun shouldScanOnModelChange(
    prev: Map<ChannelId, ChannelState>,
    next: Map<ChannelId, ChannelState>
  ): Boolean {
    // When the sizes are equal, a scan is still needed if any channel id is new. For example, prev
    // {a} and next {b} returns true.
    if (prev.size != next.size) return true

    return next.any { (channelId, channelState) ->
      val prevChannelState = prev[channelId]
      return@any prevChannelState == null || !(prevChannelState.channel.intellij == channelState.channel.intellij
          && prevChannelState.tool.intellijExtension == channelState.tool.intellijExtension)
    }
  }

  private suspend fun doScan(filesToScan: Collection<RecentProjectsFile>): Set<DetectedProject> =
    buildSet {
      // Grouping by path reads each file once and passes it every tool that shares that file.
      filesToScan.groupBy { it.path }
        .forEach { (path, files) -> addAll(projectScanner.detectProjectsFromFile(path, files.map { it.tool })) }
    }

  private suspend fun doScan(): Set<DetectedProject> {
    val allRecentProjectFiles =
      projectScanner.getRecentProjectsFiles(toolManager.model.value)
    fileWatcherLock.withLock {
      // The lists may differ only in their tools while their paths stay the same. In that case
      // both path differences are empty, and the watcher is left unchanged.
      if (allRecentProjectFiles != recentProjectsFiles) {
        val old: Set<Path> = recentProjectsFiles.map { it.path }.toSet()
        val new: Set<Path> = allRecentProjectFiles.map { it.path }.toSet()
        fileSystemWatcher.watch(*(new - old).toTypedArray())
        fileSystemWatcher.stopWatching(*(old - new).toTypedArray())
        recentProjectsFiles = allRecentProjectFiles
      }
    }
    return doScan(allRecentProjectFiles)
  }
}
