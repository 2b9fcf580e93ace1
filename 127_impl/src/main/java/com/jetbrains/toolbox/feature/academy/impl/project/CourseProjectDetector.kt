/*
 * Keeps a state flow of course projects listed in coursesStorage.xml files under the configuration
 * directory of each tool in the tool model. Three collectors started at construction drive
 * rescans: file watcher events rescan only the matching storage files, while project refresh
 * requests and relevant tool model changes rescan everything. A full scan first recomputes the
 * storage file set from the model, then updates the watcher registrations under a mutex, and then
 * parses each file. Each detected entry records its storage file path and channel, so a partial
 * rescan can replace only that file's entries.
 */
package com.jetbrains.toolbox.feature.academy.impl.project

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.coroutines.flow.onChange
import com.jetbrains.toolbox.common.io.FileSystemWatcher
import com.jetbrains.toolbox.intellij.intellij
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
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
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * Detects Course Projects.
 */
class CourseProjectDetector(
    private val fileSystem: FileSystem,
    private val fileSystemWatcher: FileSystemWatcher,
    private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver,
    private val projectRefreshTrigger: ProjectRefreshTrigger,
    private val toolManager: ToolManager,
    coroutineScope: CoroutineScope,
    userHome: Path = StandardPaths.home
) {
    private val courseStorageConfigParser = CourseStorageConfigParser(fileSystem, userHome)

    /**
     * Serializes the comparison and replacement of coursesStorageFiles together with the watcher
     * calls, because the refresh collector and the model collector can each start a full scan.
     */
    private val fileWatcherLock = Mutex()

    /**
     * The current set of '<config>/options/coursesStorage.xml' files we're detecting Course Projects from.
     */
    internal var coursesStorageFiles = setOf<CoursesStorageFile>()

    private val _state = MutableStateFlow(emptySet<DetectedCourseProjectInfo>())
    val state: StateFlow<Set<DetectedCourseProjectInfo>> = _state.asStateFlow()

    init {
        // We start watching for changes in files, project refresh requests and the tools model
        // in order to keep detected courses updated.

        coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
            // Events for paths outside the current storage file set are ignored, so nothing is
            // parsed until a full scan has registered the file.
            fileSystemWatcher.events.collect { event ->
                val filesToScan = coursesStorageFiles.filter { event.file == it.path }.toSet()
                if (filesToScan.isEmpty()) {
                    return@collect
                }
                Logger.debug { "File system watcher detected a change in `${event.file}`, rescanning" }
                val detectedCourseProjects = doScan(filesToScan)
                // Old entries from the rescanned files are removed before new ones are added, so
                // courses dropped from a file disappear. For example, if file A listed courses x
                // and y and now lists only x, the result keeps the other files' entries plus x.
                _state.update {
                    it.filterNot { info ->
                        info.courseStorageFile in filesToScan.map { f -> f.path }
                    }
                        .toSet() + detectedCourseProjects
                }
            }
        }

        coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
            // collectLatest cancels a running full scan when a newer refresh request arrives.
            projectRefreshTrigger.events.collectLatest {
                Logger.debug { "Projects refresh requested, rescanning course projects" }
                _state.value = doScan()
            }
        }

        coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
            // The callback receives the previous and the new model, starting from an empty map as
            // the previous value.
            toolManager.model.onChange(emptyMap()) { oldValue, newValue ->
                if (shouldScanOnModelChange(oldValue, newValue)) {
                    Logger.debug { "Tools model changed, rescanning course projects" }
                    _state.value = doScan()
                }
            }
        }
    }

    internal fun shouldScanOnModelChange(
        oldValue: Map<ChannelId, ChannelState>,
        newValue: Map<ChannelId, ChannelState>
    ): Boolean =
        // Rescan only when the number of tool instances changes, a channel is new,
        // or a channel's IntelliJ data or IntelliJ tool extension differs.
        newValue.size != oldValue.size ||
                newValue.any { (channelId, newState) ->
                    val oldState = oldValue[channelId]
                    // A channel with no previous state counts as new. This also catches a swap at
                    // equal size: with old {a, b} and new {a, c}, c has no old state, so a rescan
                    // runs.
                    oldState == null ||
                            oldState.channel.intellij != newState.channel.intellij ||
                            oldState.tool.intellijExtension != newState.tool.intellijExtension
                }

    private fun doScan(filesToScan: Collection<CoursesStorageFile>): Set<DetectedCourseProjectInfo> =
        filesToScan.flatMapTo(mutableSetOf(), ::detectCourseProjects)

    /**
     * The file set is computed before the lock is taken, and parsing runs after the lock is
     * released.
     */
    private suspend fun doScan(): Set<DetectedCourseProjectInfo> {
        val currentModel = toolManager.model.value
        val currentFiles = getCoursesStorageFiles(currentModel)

        fileWatcherLock.withLock {
            // Set equality compares both path and channel, so a channel change on the same path
            // replaces the set without any watcher calls.
            if (currentFiles != coursesStorageFiles) {
                val previousFiles = coursesStorageFiles.map { it.path }.toSet()
                val newFiles = currentFiles.map { it.path }.toSet()

                // Only the differences are passed to the watcher. With previous {A, B} and new {B,
                // C}, C is watched and A is no longer watched.
                fileSystemWatcher.watch(*(newFiles - previousFiles).toTypedArray())
                fileSystemWatcher.stopWatching(*(previousFiles - newFiles).toTypedArray())

                coursesStorageFiles = currentFiles
            }
        }

        return doScan(currentFiles)
    }

    private suspend fun getCoursesStorageFiles(model: Map<ChannelId, ChannelState>) =
        buildSet {
            model.forEach { (channelId, channelState) ->
                val toolInstance = channelState.toToolInstanceOrNull() ?: return@forEach
                val configDirectory =
                    intellijDirectoriesPathResolver.resolveConfigurationDirectoryPath(toolInstance)
                        ?: return@forEach
                add(
                    CoursesStorageFile(
                        path = (configDirectory / "options" / "coursesStorage.xml").normalized(),
                        channelId = channelId
                    )
                )
            }
        }

    private fun detectCourseProjects(storageFile: CoursesStorageFile): Set<DetectedCourseProjectInfo> {
        // A null result from the parser and an empty course list both yield no entries.
        val courses =
            courseStorageConfigParser.parse(storageFile.path)
                ?: return emptySet()
        if (courses.isEmpty()) return emptySet()

        Logger.debug { "Detecting course projects from `${storageFile.path}`" }

        // Courses whose location does not exist are skipped, and equal entries collapse into one
        // element of the set.
        return courses.mapNotNullTo(mutableSetOf()) { course ->
            if (!fileSystem.exists(course.location))
                return@mapNotNullTo null

            DetectedCourseProjectInfo(
                courseRecord = course,
                courseStorageFile = storageFile.path,
                channelId = storageFile.channelId
            )
        }
    }

    /**
     * Data class equality over path and channel is what the set comparisons and differences in the
     * full scan rely on.
     */
    internal data class CoursesStorageFile(
        val path: Path,
        val channelId: ChannelId
    )
}
