package com.jetbrains.toolbox.project.vs

import com.jetbrains.toolbox.common.io.FileSystemWatcher
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.interop.Win32Registry
import com.jetbrains.toolbox.manager.tool.ToolManagerProvider
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.paths.ExpandablePath
import com.jetbrains.toolbox.project.DetectedProject
import com.jetbrains.toolbox.project.ExternalToolProjectSource
import com.jetbrains.toolbox.project.FileSystemProject
import com.jetbrains.toolbox.project.IconSet
import com.jetbrains.toolbox.project.ProjectDetector
import com.jetbrains.toolbox.project.ProjectId
import com.jetbrains.toolbox.project.ProjectRefreshTrigger
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import kotlinx.datetime.toDeprecatedInstant
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * Detects the solutions Visual Studio lists as recently opened in the Windows registry (the
 * earlier VisualStudioProjectSource's scan). Each solution is reported with a Visual Studio
 * source; the Rider entries for it come from [RiderLaunchMethodUpdater].
 */
class VisualStudioProjectDetector(
  private val win32Registry: Win32Registry,
  private val fileSystem: FileSystem,
  private val os: OS.Type,
  toolManagerProvider: ToolManagerProvider,
  availableToolProvider: AvailableToolProvider,
  private val fileSystemWatcher: FileSystemWatcher,
  projectRefreshTrigger: ProjectRefreshTrigger,
  coroutineScope: CoroutineScope,
) : ProjectDetector {

  private val _state = MutableStateFlow<Collection<DetectedProject>>(emptySet())
  override val state: StateFlow<Collection<DetectedProject>> = _state.asStateFlow()

  // Solution and satellite files whose modification times make up each solution's access time.
  private var watchedFiles: Set<Path> = emptySet()

  init {
    coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
      merge(
        projectRefreshTrigger.events.map { },
        // Installing Rider or changing a Rider instance was a refresh reason of the earlier source.
        toolManagerProvider.toolManager.transitions
          .filter { (_, _, event) -> event is ChannelEvent.Installed || event is ChannelEvent.ToolInstanceChanged }.map { },
        availableToolProvider.state.map { it.tools.containsKey(WellKnownApplications.rider) }.distinctUntilChanged().map { },
        fileSystemWatcher.events.filter { it.file in watchedFiles }.map { },
      ).collectLatest { _state.value = scan() }
    }
  }

  private fun scan(): Set<DetectedProject> {
    // The recent-solution lists are read from the Windows registry, so other systems get none.
    if (os != OS.Type.Windows) return emptySet()

    val projects = mutableMapOf<ProjectId, DetectedProject>()
    val files = mutableSetOf<Path>()
    val vs14 = BuildNumber("14.0")
    val vsRegistry = "SOFTWARE\\Microsoft\\VisualStudio"
    for (vs in win32Registry.listKeys(Win32Registry.Hive.HKCU, vsRegistry)) {
      // Version keys of 14.0 and above, such as "15.0", keep recent solutions under MRUItems
      // with a "|" separator. Older keys, such as "12.0", use ProjectMRUList with "||".
      val isNew = vs14 <= BuildNumber(vs)
      val key = if (isNew) "$vsRegistry\\$vs\\MRUItems\\{a9c4a31f-f9cb-47a9-abc0-49ce82d0b3ac}\\Items"
      else "$vsRegistry\\$vs\\ProjectMRUList"

      for (name in win32Registry.listValues(Win32Registry.Hive.HKCU, key)) {
        var fileName = win32Registry.readValue(Win32Registry.Hive.HKCU, key, name) ?: continue
        // MRU entries may carry extra data after the separator
        val splitIndex = fileName.indexOf(if (isNew) "|" else "||")
        if (splitIndex > 0) {
          fileName = fileName.substring(0, splitIndex)
        }
        if (!fileName.endsWith(".sln", ignoreCase = true)) {
          Logger.info("file name in registry value $name key $key doesn't end with '.sln', skipping")
          continue
        }
        val project = ExpandablePath(fileName).expanded
        if (fileName != project.toString()) {
          Logger.info("expanded file name $fileName to $project")
        }
        if (!project.isAbsolute) {
          Logger.info("file path $project in registry value $name key $key isn't absolute, skipping")
          continue
        }
        if (!fileSystem.exists(project)) {
          Logger.info("file $project in registry value $name key $key doesn't exist, skipping")
          continue
        }

        // The guessed access time is the latest modification time of the solution or any
        // satellite file next to it, which are updated when it is opened.
        val directory = fileSystem.canonicalize(project).parent ?: continue
        val satellites = listOf(".sdf", ".suo", ".v12.suo").map { directory / "${project.name.substringBeforeLast('.')}$it" }
        files += project
        files += satellites
        val guessedAccessTime = (satellites + project).maxOf { fileSystem.metadataOrNull(it)?.lastModifiedAtMillis ?: 0L }
        val lastInteraction = Instant.fromEpochMilliseconds(guessedAccessTime)
        Logger.debug("adding recent project file $project last access guessed time $lastInteraction")

        // One solution can appear once per Visual Studio version; the latest access time wins.
        val id = ProjectId(project.toString())
        if (((projects[id]?.project as? FileSystemProject)?.lastModified?.toEpochMilliseconds() ?: -1L) >= guessedAccessTime) continue
        projects[id] = DetectedProject(
          FileSystemProject(
            id = id,
            name = project.name.substringBeforeLast('.'),
            iconSet = IconSet.EMPTY,
            directory = project.parent ?: continue,
            file = project,
            lastModified = lastInteraction.toDeprecatedInstant(),
          ),
          setOf(ExternalToolProjectSource(lastInteraction, ExternalToolProjectSource.Tool.VISUAL_STUDIO)),
        )
      }
    }

    // Only the difference is applied to the watch list.
    fileSystemWatcher.watch(*(files - watchedFiles).toTypedArray())
    fileSystemWatcher.stopWatching(*(watchedFiles - files).toTypedArray())
    watchedFiles = files
    return projects.values.toSet()
  }
}
