/*
 * Tracks the course projects recorded in coursesStorage.xml files under the configuration
 * directories of installed tool instances, and publishes them as a state flow. Three collectors
 * started in init trigger rescans: file watcher events re-parse the storage files already known,
 * while project refresh events and relevant tool model changes first recompute which storage files
 * exist. The suspend doScan syncs the watched paths under a mutex before parsing. The overload
 * parses each file and keeps only the records whose location exists. Each scan replaces the whole
 * published set.
 */
package com.jetbrains.toolbox.feature.academy.impl.project

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.coroutines.flow.onChange
import com.jetbrains.toolbox.common.io.FileSystemWatcher
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.intellij.intellij
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.project.ProjectRefreshTrigger
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

internal class CourseProjectDetector(
    private val fileSystem: FileSystem,
    private val fileSystemWatcher: FileSystemWatcher,
    private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver,
    private val projectRefreshTrigger: ProjectRefreshTrigger,
    private val toolManager: ToolManager,
    coroutineScope: CoroutineScope,
    userHome: Path = StandardPaths.home,
) {

    private val courseStorageConfigParser = CourseStorageConfigParser(fileSystem, userHome)

    /**
     * Serializes the diff-and-update of coursesStorageFiles and the watcher registrations, so
     * rescans from different collectors cannot interleave their watch and stopWatching calls.
     */
    private val fileWatcherLock = Mutex()

    /**
     * Storage files currently being watched; the file watcher collector reads this outside the
     * lock.
     */
    private var coursesStorageFiles = emptySet<CoursesStorageFile>()

    private val _state = MutableStateFlow(emptySet<DetectedCourseProjectInfo>())

    internal val state: StateFlow<Set<DetectedCourseProjectInfo>> = _state.asStateFlow()

    init {
        // UNDISPATCHED runs the collector on the calling thread up to its first suspension, so
        // collection has started before the constructor returns.
        coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
            fileSystemWatcher.events
                .collect {
                    // rescan the watched storage files on any change
                    _state.value = doScan(coursesStorageFiles)
                }
        }

        coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
            // collectLatest cancels an unfinished scan when a newer refresh event arrives.
            projectRefreshTrigger.events
                .collectLatest {
                    _state.value = doScan()
                }
        }

        coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
            toolManager.model
                .onChange(emptyMap()) { prev, next ->
                    if (shouldScanOnModelChange(prev, next)) {
                        _state.value = doScan()
                    }
                }
        }
    }

    /**
     * Basic change checks of the tool model state to decide whether a rescan is needed.
     */
    fun shouldScanOnModelChange(
        prev: Map<ChannelId, ChannelState>,
        next: Map<ChannelId, ChannelState>
    ): Boolean {
        // Catches removed channels, which the loop below cannot see because it only iterates next;
        // for example, going from {A, B} to {A} returns true here.
        if (prev.size != next.size) {
            return true
        }
        return next.any { (channelId, channelState) ->
            val prevChannelState = prev[channelId] ?: return@any true // new channel added
            // Only the intellij data of the channel and the intellijExtension of the tool are
            // compared; other per-channel changes never trigger a rescan.
            if (prevChannelState.channel.intellij != channelState.channel.intellij) return@any true
            if (prevChannelState.tool.intellijExtension != channelState.tool.intellijExtension) return@any true

            // TODO: what else may impact config paths on restart?

            false
        }
    }

    private suspend fun doScan(): Set<DetectedCourseProjectInfo> {
        // Reads the model's current value rather than the snapshot that triggered the scan.
        val coursesStorageFiles = toolManager.model.value.getCoursesStorageFiles()

        fileWatcherLock.withLock {
            // The data class equality compares both path and channelId, but the watch diff below
            // uses paths only.
            if (coursesStorageFiles != this.coursesStorageFiles) {
                val currentFiles = this.coursesStorageFiles.map { it.path }.toSet()
                val newFiles = coursesStorageFiles.map { it.path }.toSet()
                // For example, with current {a, b} and new {b, c}, c is watched and a is
                // unwatched, while b stays registered.
                fileSystemWatcher.watch(*(newFiles - currentFiles).toTypedArray())
                fileSystemWatcher.stopWatching(*(currentFiles - newFiles).toTypedArray())
                this.coursesStorageFiles = coursesStorageFiles
            }
        }

        // Parsing runs outside the lock, using the local file set rather than the field.
        return doScan(coursesStorageFiles)
    }

    /**
     * Merges the results of all files into one set, so identical project infos collapse into a
     * single entry.
     */
    private fun doScan(filesToScan: Collection<CoursesStorageFile>): Set<DetectedCourseProjectInfo> {
        return buildSet {
            for (file in filesToScan) {
                addAll(detectCourseProjects(file))
            }
        }
    }

    private suspend fun Map<ChannelId, ChannelState>.getCoursesStorageFiles(): Set<CoursesStorageFile> {
        return buildSet {
            for ((channelId, channelState) in this@getCoursesStorageFiles) {
                // Channels that do not yield a tool instance are skipped.
                val toolInstance = channelState.toToolInstanceOrNull() ?: continue

                // Builds <config dir>/options/coursesStorage.xml; if the configuration directory
                // resolves to null, continue skips this channel.
                add(
                    CoursesStorageFile(
                        path = intellijDirectoriesPathResolver
                            .resolveConfigurationDirectoryPath(toolInstance)
                            ?.resolve("options")
                            ?.resolve("coursesStorage.xml")
                            ?.normalized() ?: continue,
                        channelId = channelId,
                    )
                )
            }
        }
    }

    /**
     * A null or empty parse result gives an empty set, and the debug line is logged only for files
     * that contain records. linkedSetOf keeps the parser's order.
     */
    private fun detectCourseProjects(storageFile: CoursesStorageFile): Set<DetectedCourseProjectInfo> {
        return courseStorageConfigParser
            .parse(storageFile.path)
            ?.takeIf { it.isNotEmpty() }
            ?.also {
                Logger.debug { "Detecting course projects from `${storageFile.path}`" }
            }
            ?.mapNotNullTo(linkedSetOf()) { managedCourse ->
                // skip not existing project files
                // TODO: do we need to check the whole course or just content root and src dir?
                if (fileSystem.exists(managedCourse.location)) {
                    DetectedCourseProjectInfo(
                        courseRecord = managedCourse,
                        courseStorageFile = storageFile.path,
                        channelId = storageFile.channelId,
                    )
                } else {
                    null
                }
            }
            .orEmpty()
    }

    /**
     * Pairs each storage path with its channel, so every detected project carries the channel it
     * came from.
     */
    private data class CoursesStorageFile(val path: Path, val channelId: ChannelId)
}
