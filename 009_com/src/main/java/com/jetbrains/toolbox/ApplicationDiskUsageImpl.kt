/*
 * Tracks the disk space used by older installed builds, by the download cache and by stale
 * leftover IDE data directories, and publishes all three through one state flow. recalculateSize
 * sums the sizes of non-current builds, caches each size per directory, and drops cache keys whose
 * directories are gone. updateIDELeftoverSize matches remote directory patterns against the
 * filesystem. It keeps only directories that no installed tool owns and that are older than a
 * grace period, and it reuses earlier scans of unchanged directories. A collector launched at
 * construction debounces state changes and logs statistics whenever the value differs from the
 * last one sent.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.formatting.humanFileSize
import com.jetbrains.toolbox.datamodel.ApplicationManagerModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.DiskUsage
import com.jetbrains.toolbox.datamodel.LeftoverIDEDirectoryInfo
import com.jetbrains.toolbox.datamodel.LeftoverIDEDirectoryInfo.Companion.Application
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.manager.ApplicationDiskUsage
import com.jetbrains.toolbox.manager.OSIntegrationManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.network.DownloadManager

import java.io.File
import java.util.concurrent.ConcurrentHashMap

import kotlin.coroutines.CoroutineContext
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.update
import kotlinx.datetime.Clock

import org.tinylog.kotlin.Logger

/**
 * Serves as its own coroutine scope, using the injected context, so the statistics collector
 * started in init lives until that context is cancelled.
 */
class ApplicationDiskUsageImpl(
  private val downloadManager: DownloadManager,
  private val statisticsManager: StatisticsManager,
  private val settingsManager: SettingsManager,
  override val coroutineContext: CoroutineContext,
) : ApplicationDiskUsage {

  /**
   * Every write goes through update with copy of only its own fields, so concurrent IO work from
   * different methods does not overwrite each other's fields.
   */
  private val _diskUsage = MutableStateFlow(DiskUsage())

  override val diskUsage: StateFlow<DiskUsage> = _diskUsage.asStateFlow()

  /**
   * Maps an install directory path to its byte size; a cached size is never recomputed while that
   * directory still exists.
   */
  private val myPrecalculatedSize = ConcurrentHashMap<String, Long>()

  suspend fun recalculateSize(entries: List<ApplicationManagerModelLocalEntry>) {
    // runInterruptible lets coroutine cancellation interrupt the blocking directory walks.
    runInterruptible(Dispatchers.IO) {
      Logger.info("Calculating occupied disk space")
      var oldBuildsSize = 0L

      // Example: an entry with installed dirs A, B and C, whose current installDir is C, adds the
      // sizes of A and B but not C.
      for (localEntry in entries.filter { !it.isDetected }) {
        val latestInstalledBuild = localEntry.localItem.installDir

        for (installedBuild in localEntry.installedItems) {
          val installedBuildDir = installedBuild.installDir
          if (latestInstalledBuild != installedBuildDir) {
            val size = myPrecalculatedSize.computeIfAbsent(installedBuildDir) { getDirectoryInfo(File(installedBuildDir)).size }
            oldBuildsSize += size
          }
        }
      }

      // Pruning runs after the sum, so a directory removed since the last call simply stops being
      // a key.
      deleteOutdatedKeys()
      Logger.info("Disk space used by old builds ${humanFileSize(oldBuildsSize, 1)}")
      val downloadCacheDirectory = downloadManager.downloadDirectory
      // The download cache is rescanned on every call rather than cached.
      val downloadCacheSize = getDirectoryInfo(downloadCacheDirectory).size
      _diskUsage.update { it.copy(oldBuildsSize = oldBuildsSize, downloadCacheSize = downloadCacheSize) }
    }
  }

  override suspend fun clearDownloadCache() {
    withContext(Dispatchers.IO) {
      downloadManager.cleanupDownloadDirectory(keepFailed = true)
      // Reports zero immediately, even though failed downloads are kept; the next recalculateSize
      // call stores the real size.
      _diskUsage.update { it.copy(downloadCacheSize = 0) }
    }
  }

  private fun deleteOutdatedKeys() {
    val toDelete = myPrecalculatedSize.keys
      .filter { !File(it).exists() }
      .toList()

    for (entry in toDelete) {
      myPrecalculatedSize.remove(entry)
    }
  }

  suspend fun updateIDELeftoverSize(
    model: ApplicationManagerModel,
    osIntegrationManager: OSIntegrationManager,
  ) {
    runInterruptible(Dispatchers.IO) {
      val maybeLeftoverIDEDirs = model.remoteEntries.map { it.rootItem }
      // Returning here leaves the previously published leftover list untouched.
      if (maybeLeftoverIDEDirs.none { !it.intelliJPlatform?.directoryPatterns.isNullOrEmpty() }) {
        Logger.debug("No patterns to search for leftover IDE directories")
        return@runInterruptible
      }

      Logger.debug("Searching for leftover IDE directories")
      // Compared later by equality to decide whether any claimant of a directory is still
      // installed.
      val installedTools = model.localEntries
        .flatMap { installedTool -> installedTool.installedItems.map { Application.toApplication(it.feedItem) } }
        .toSet()

      // Paths are expanded and made absolute so that plain string comparison against candidate
      // directories works.
      val knownUsedDirectories = model.localEntries
        .flatMap { localEntry -> localEntry.installedItems }
        .filterNot { it.detected }
        .mapNotNull { it.feedItem.intelliJPlatform?.defaultConfigDirectories }
        .flatMap { with(it) { listOf(system, config, logs, plugins) } }
        .map { File(it.expandEnvironmentVariables()).absolutePath }
        .toSet()

      // One item per (directory, application with build) match; the same directory can appear
      // several times for different remote entries.
      val filter = maybeLeftoverIDEDirs
        .filterNot { it.applicationType.value == "AndroidStudio" } // Android Studio installations are never reported as leftovers
        .flatMap { remoteEntry ->
          remoteEntry.intelliJPlatform?.let { ideInfo ->
            osIntegrationManager.getOldPaths(ideInfo.directoryPatterns)
              .map { (version, path) -> LeftoverIDEDirectoryInfo(path, null, Application.toApplication(remoteEntry).copy(buildNumber = BuildNumber(version))) }
          } ?: emptyList()
        }
        .filterNot { knownUsedDirectories.contains(it.directory.absolutePath) }

      val gracePeriodDuration = (settingsManager.settings.value as SelfSettings).internal.leftoverGracePeriod
      val gracePeriodEnd = Clock.System.now().minus(gracePeriodDuration)
      // Groups the candidates by directory and collects every application that claims each one.
      val newDirectoryInfos = filter
        .map { it.directory }
        .toSet()
        .mapNotNull { directory ->
          val applications = filter
            .filter { it.directory == directory }
            .map { it.application }
            .toSortedSet(Application.COMPARATOR)

          // A directory that is claimed by any installed tool is dropped entirely.
          val allApplicationsAreUninstalled = applications.none { application -> application in installedTools }
          if (allApplicationsAreUninstalled) {
            val oldDirectoryInfo = _diskUsage.value.leftoverIDEDirectoryInfo
              .find { it.directory == directory }
              ?.directoryInfo
            // Reuses the earlier scan when its recorded modification time is at least the
            // directory's own timestamp; only the top directory's timestamp is checked here.
            val directoryInfo = if (oldDirectoryInfo != null && oldDirectoryInfo.lastModified.toEpochMilliseconds() >= directory.lastModified()) {
              Logger.debug("Not scanning the leftover IDE directory ${directory.absolutePath} since it appears unchanged")
              oldDirectoryInfo
            } else {
              Logger.debug("Scanning the leftover IDE directory ${directory.absolutePath}")
              getDirectoryInfo(directory)
            }
            // A directory with recent changes is omitted for now and is evaluated again on a later
            // call.
            if (directoryInfo.lastModified >= gracePeriodEnd) {
              Logger.debug("Ignoring recently modified leftover IDE directory ${directory.absolutePath}: $directoryInfo")
              return@mapNotNull null
            }
            // The application with the shortest display name is taken as the owner of the directory
            val guessedAppWithBuild = applications.minByOrNull { it.displayName.length }!!
            Logger.debug("Recognizing stale leftover IDE directory ${directory.absolutePath} for ${guessedAppWithBuild.displayName}: $directoryInfo")
            LeftoverIDEDirectoryInfo(directory, directoryInfo, guessedAppWithBuild)
          } else {
            null
          }
        }

      // Replaces the whole leftover list, so directories no longer found disappear from the state.
      _diskUsage.update { it.copy(leftoverIDEDirectoryInfo = newDirectoryInfos) }
    }
  }

  override suspend fun removeLeftoverIDEDirs(oldConfigDirs: List<LeftoverIDEDirectoryInfo>): List<LeftoverIDEDirectoryInfo> {
    return withContext(Dispatchers.IO) {
      // Only directories whose recursive delete reports full success are returned and removed from
      // the state; partly deleted ones stay listed.
      val removed = oldConfigDirs.filter { it.directory.deleteRecursively() }
      _diskUsage.update { usage -> usage.copy(leftoverIDEDirectoryInfo = usage.leftoverIDEDirectoryInfo.filterNot { it in removed }) }
      removed
    }
  }

  init {
    launch {
      // Starts from the current value, so the initial empty state is never reported.
      var previousDiskUsage = diskUsage.value
      // Debounce the updates to avoid sending statistics too often
      diskUsage.debounce(30.toDuration(DurationUnit.SECONDS)).collect { diskUsage ->
        if (!isActive) return@collect
        // Relies on DiskUsage equality, so a debounced value equal to the last reported one is
        // skipped.
        if (diskUsage != previousDiskUsage) {
          submitStatistics(diskUsage)
          previousDiskUsage = diskUsage
        }
      }
    }
  }

  private fun submitStatistics(diskUsage: DiskUsage) {
    // Entries without directoryInfo contribute nothing to the total; the IDE and directory counts
    // are distinct counts.
    val totalLeftoverSize = diskUsage.leftoverIDEDirectoryInfo.mapNotNull { it.directoryInfo?.size }.sum()
    val countOfIDEs = diskUsage.leftoverIDEDirectoryInfo.map { it.application.applicationType }.toSet().size
    val countOfDirs = diskUsage.leftoverIDEDirectoryInfo.map { it.directory }.toSet().size
    statisticsManager.logger.log(Fus.States.Storage.leftoverIDEDirectories, totalLeftoverSize, countOfIDEs, countOfDirs)
  }

}
