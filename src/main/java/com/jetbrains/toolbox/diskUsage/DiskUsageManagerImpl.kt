package com.jetbrains.toolbox.diskUsage

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.io.calculateSizeRecursively
import com.jetbrains.toolbox.common.io.deleteRecursivelyReporting
import com.jetbrains.toolbox.common.io.sum
import com.jetbrains.toolbox.diskUsage.DiskUsageManager.Status.Cleaning
import com.jetbrains.toolbox.diskUsage.DiskUsageManager.Status.Idle
import com.jetbrains.toolbox.diskUsage.DiskUsageManager.Status.Scanning
import com.jetbrains.toolbox.manager.CacheManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.network.DownloadManager
import java.io.IOException
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

class DiskUsageManagerImpl(
  private val fileSystem: FileSystem,
  private val downloadManager: DownloadManager,
  internal val leftoverIDEDirectoryProvider: LeftoverIDEDirectoryProvider,
  internal val toolManager: ToolManager,
  cacheManager: CacheManager<DiskUsage>,
  coroutineScope: CoroutineScope,
) : DiskUsageManager {

  init {
    // The first pass waits one minute, then runs hourly until the scope is cancelled. Passing
    // false keeps the cleanup unforced and leaves tracked backups in place, so only orphaned
    // backups are removed.
    coroutineScope.launch {
      delay(1.minutes)
      while (true) {
        cleanUpDownloadCache(false)
        cleanUpBackups(false)
        delay(1.hours)
      }
    }
  }

  private val _status = MutableStateFlow<DiskUsageManager.Status>(DiskUsageManager.Status.Idle)
  override val status: StateFlow<DiskUsageManager.Status> = _status.asStateFlow()

  internal val downloadCacheDirectory: Path
    get() = downloadManager.downloadDirectory

  /**
   * This is the cache manager's own flow, not a copy, so every write to it goes into that cache.
   */
  private val _state: MutableStateFlow<DiskUsage> = cacheManager.cache
  override val state: StateFlow<DiskUsage> = _state.asStateFlow()

  private val _leftoverCleanupProgress = MutableStateFlow<LeftoverCleanupProgress?>(null)
  override val leftoverCleanupProgress: StateFlow<LeftoverCleanupProgress?> = _leftoverCleanupProgress.asStateFlow()

  /** Prevents a write operation from occurring in parallel with any other operation. */
  private val fileSystemOperationLock = Mutex()

  /**
   * A map of directory paths to their cached directory scan results.
   * This map is used to avoid re-scanning directories that have not been modified since the last scan.
   */
  private val diskUsageByPath = _state.value.knownDirectoryDiskUsages().associateBy { it.path }.toMutableMap()

  override suspend fun update(ignoreCache: Boolean) {
    fileSystemOperationLock.withLock { updateUnsafe(ignoreCache) }
  }

  private suspend fun updateUnsafe(ignoreCache: Boolean) {
    _status.value = Scanning

    try {
      coroutineScope {
        // gather the required information across several tasks
        launch { updateDownloadCache(ignoreCache) }
        launch { updateLeftoverIDEDirectories(ignoreCache) }
        launch { updateBackups(ignoreCache) }
        // This drops cached scan results for paths the state no longer tracks, which keeps the map
        // from growing without bound.
        diskUsageByPath.keys.retainAll(_state.value.knownDirectoryPaths())
      }
    } catch (e: Exception) {
      // Catching Exception also catches cancellation. This call rethrows if the coroutine was
      // cancelled, so cancellation is not logged and swallowed as a scan failure.
      currentCoroutineContext().ensureActive()
      Logger.error(e, "Failed to update disk usage")
    } finally {
      _status.value = Idle
    }
  }

  private fun updateDownloadCache(ignoreCache: Boolean) {
    val downloadCache = getDiskUsage(downloadCacheDirectory, ignoreCache)
    _state.update { it.copy(downloadCache = downloadCache) }
  }

  private suspend fun updateLeftoverIDEDirectories(ignoreCache: Boolean) {
    val leftoverIDEDirectories = leftoverIDEDirectoryProvider.getLeftoverIDEDirectoryPaths()
      .mapValues { (_, dirs) -> dirs.map { getDiskUsage(it, ignoreCache) }.toSet() }
    _state.update { it.copy(leftoverIDEDirectories = CategoryDiskUsage(leftoverIDEDirectories)) }
  }

  /** The backups each channel keeps (its backup options' entries). */
  private fun updateBackups(ignoreCache: Boolean) {
    val backups = toolManager.model.value
      .mapValues { (_, channelState) -> channelState.channel.backupOptions.entries.map { getDiskUsage(it.directory, ignoreCache) }.toSet() }
    _state.update { it.copy(backups = CategoryDiskUsage(backups)) }
  }

  /**
   * A cache cleanup happens automatically every hour but can also be triggered
   * manually.
   */
  override suspend fun cleanUpDownloadCache(force: Boolean) {
    fileSystemOperationLock.withLock {
      _status.value = Cleaning(
        target = Cleaning.Target.DOWNLOAD_CACHE,
        directoryCount = 1,
        totalSize = _state.value.downloadCache?.size,
      )
      try {
        downloadManager.cleanupDownloadDirectory(force)
      } catch (e: Exception) {
        Logger.error(e, "Couldn't clean download cache")
      } finally {
        // The lock is already held here, and Mutex is not reentrant, so calling update() instead
        // would deadlock.
        updateUnsafe(false)
      }
    }
  }

  /**
   * @param tool An optional tool whose leftover IDE directories will be removed. If null,
   * all leftover IDE directories will be removed.
   */
  override suspend fun cleanUpLeftoverDirectories(tool: LeftoverTool?) {
    fileSystemOperationLock.withLock {
      val leftoverIDEDirectories = _state.value.leftoverIDEDirectories
      val directoryDiskUsages = if (tool != null) {
        leftoverIDEDirectories[tool].orEmpty()
      } else {
        leftoverIDEDirectories.values.flatten()
      }
      // With nothing to remove, the method returns before touching the status, and no rescan
      // follows.
      if (directoryDiskUsages.isEmpty()) {
        val toolMessage = if (tool != null) " for tool $tool" else ""
        Logger.warn("Can't remove leftover IDE directories$toolMessage: none found")
        return
      }
      val totalSize = directoryDiskUsages.map { it.size }.sum()
      val totalDirectories = directoryDiskUsages.size

      // With no tool given, the whole map is used, so progress is broken down for every tool.
      val directoryDiskUsagesByTool = if (tool != null) {
        mapOf(tool to directoryDiskUsages.toSet())
      } else {
        leftoverIDEDirectories
      }
      _status.value = Cleaning(
        target = Cleaning.Target.LEFTOVER_IDE_DIRECTORIES,
        directoryCount = totalDirectories,
        totalSize = totalSize,
      )

      val estimatedStateByTool = directoryDiskUsagesByTool.mapValues { (_, diskUsages) ->
        diskUsages.map { it.size }.sum().bytes
      }
      val totalBytes = totalSize.bytes
      val progressByTool = directoryDiskUsagesByTool.keys.associateWithTo(mutableMapOf()) { 0L }

      // A size of zero or less counts as fully done (1f) rather than dividing by zero. Otherwise
      // the result is clamped to 0..1, so 30 freed of 120 gives 0.25.
      fun ratio(freed: Long, size: Long): Float = size
        .takeIf { it > 0L }
        ?.let { freed.toFloat() / it }
        ?.coerceIn(0f, 1f)
        ?: 1f

      fun reportFreed() {
        _leftoverCleanupProgress.value = LeftoverCleanupProgress(
          overall = ratio(progressByTool.values.sum(), totalBytes),
          byTool = progressByTool.mapValues { (currentTool, freed) ->
            ratio(freed, estimatedStateByTool.getValue(currentTool))
          },
        )
      }

      // This publishes 0 progress before any deletion starts.
      reportFreed()
      try {
        directoryDiskUsagesByTool
          .forEach { (currentTool, diskUsages) ->
            val estimatedToolSize = estimatedStateByTool.getValue(currentTool)
            for (diskUsage in diskUsages) {
              val toolProgressBefore = progressByTool.getValue(currentTool)
              try {
                Logger.info("Removing leftover IDE directory ${diskUsage.path}")
                // The callback may fire many times per directory, and each freed chunk is added to
                // this tool's running total, capped at its estimate.
                fileSystem.deleteRecursivelyReporting(diskUsage.path) { freed ->
                  progressByTool[currentTool] = (progressByTool.getValue(currentTool) + freed.bytes)
                    .coerceAtMost(estimatedToolSize)
                  reportFreed()
                }
              } catch (e: IOException) {
                Logger.error("Can't remove leftover IDE directory ${diskUsage.path}: ${e.message}")
              } finally {
                // Whether or not deletion succeeded, the directory's full estimated size is
                // counted as done, so progress still reaches the end when a deletion fails. Bytes
                // reported by the callback for this directory are replaced rather than added, and
                // the sum is capped at the tool's estimate. For example, with an estimate of 100,
                // 40 reported before this directory and a 60-byte directory, 40 + 60 gives 100.
                progressByTool[currentTool] =
                  maxOf(progressByTool.getValue(currentTool), toolProgressBefore + diskUsage.size.bytes)
                    .coerceAtMost(estimatedToolSize)
                reportFreed()
              }
            }
          }
      } catch (e: Exception) {
        Logger.error(e, "Couldn't remove leftover IDE directories")
      } finally {
        // Progress is cleared even on failure, so listeners never see a stale partial value.
        _leftoverCleanupProgress.value = null
        updateUnsafe(false)
      }
    }
  }

  override suspend fun cleanUpBackups(includeOwned: Boolean) {
    fileSystemOperationLock.withLock {
      cleanUpBackupsUnsafe(includeOwned)
      // cleanUpBackupsUnsafe sets the status to Idle before this rescan switches it to Scanning.
      updateUnsafe(false)
    }
  }

  /** Finds and forcibly removes orphan backup directories — directories in the
   * toolbox's backup root that no longer have a record — then, if `includeOwned` is true,
   * also removes every backup directory that [state] currently tracks.
   *
   * It requires the lock to be held by the caller. */
  private suspend fun cleanUpBackupsUnsafe(includeOwned: Boolean) {
    try {
      val allBackups = _state.value.backups.values.flatten()
      val allBackupPaths = allBackups.map { it.path }.toSet()

      // remove orphaned backup directories
      val orphanedBackupPaths =
        fileSystem.listOrNull(StandardPaths.toolboxBackupDir)?.filterNot { it in allBackupPaths }.orEmpty()
      if (orphanedBackupPaths.isNotEmpty()) {
        _status.value = Cleaning(
          target = Cleaning.Target.BACKUP_DIRECTORIES,
          directoryCount = orphanedBackupPaths.size,
          totalSize = null,
        )
        for (path in orphanedBackupPaths) {
          try {
            fileSystem.deleteRecursively(path)
          } catch (e: IOException) {
            Logger.warn("Couldn't delete orphan backup directory '$path': ${e.message}")
          }
        }
      }

      // Orphans are always removed; tracked backups are removed only on request. The finally block
      // still resets the status to Idle.
      if (!includeOwned) return

      _status.value = Cleaning(
        target = Cleaning.Target.BACKUP_DIRECTORIES,
        directoryCount = allBackups.size,
        totalSize = allBackups.map { it.size }.sum(),
      )
      for (diskUsage in allBackups) {
        try {
          fileSystem.deleteRecursively(diskUsage.path)
        } catch (e: IOException) {
          Logger.warn("Couldn't delete backup directory '${diskUsage.path}': ${e.message}")
        }
      }
    } catch (e: Exception) {
      currentCoroutineContext().ensureActive()
      Logger.error(e, "Error while cleaning up backup directories")
    } finally {
      _status.value = Idle
    }
  }

  /**
   * Returns a [DirectoryDiskUsage] object containing information about the directory usage.
   *
   * @param directory The [Path] to the directory whose disk usage is to be calculated.
   * @param ignoreCache If true, the cache will be ignored and the disk usage will be calculated again.
   * @return A [DirectoryDiskUsage] object containing information about the directory usage.
   * It requires the lock to be held by the caller.
   */
  internal fun getDiskUsage(directory: Path, ignoreCache: Boolean): DirectoryDiskUsage {
    // If the cache is not to be ignored, check if the directory has been scanned before
    if (!ignoreCache) {
      // Get the cached directory information
      val cachedDirectoryUsage = diskUsageByPath[directory]

      // If the directory has been scanned before and has not been modified since,
      // return the cached information.
      if (cachedDirectoryUsage != null && getLastModified(directory) == cachedDirectoryUsage.lastModifiedAt) {
        Logger.trace { "Skipping not modified directory $directory" }
        return cachedDirectoryUsage
      }
    }

    // Calculate the directory usage, cache it, and return it.
    return doCalculateAndCacheDiskUsage(directory)
  }

  /**
   * Returns the Instant at which the file or directory was last modified.
   *
   * @param path The path to the file or directory.
   * @return The Instant at which the file or directory was last modified, or null if the file or directory does not exist.
   */
  private fun getLastModified(path: Path): Instant? {
    // Returns null when the path does not exist or has no modification time.
    val lastModifiedAtMillis = fileSystem.metadataOrNull(path)?.lastModifiedAtMillis ?: return null

    return Instant.fromEpochMilliseconds(lastModifiedAtMillis)
  }

  /**
   * Calculates the total disk usage of a directory and caches the result.
   *
   * @param directory The directory for which to calculate disk usage.
   * @return The calculated DirectoryDiskUsage object.
   */
  private fun doCalculateAndCacheDiskUsage(directory: Path): DirectoryDiskUsage {
    Logger.info("Calculating directory size at $directory")

    // Calculate the total size of the directory.
    val directorySize = fileSystem.calculateSizeRecursively(directory)

    // Get the time when the directory was last modified.
    val lastModifiedAt = getLastModified(directory) ?: Instant.DISTANT_PAST

    // Create a DirectoryDiskUsage object with the calculated size and modification time.
    val result = DirectoryDiskUsage(
      path = directory,
      size = directorySize,
      lastModifiedAt = lastModifiedAt,
    )

    Logger.info("Calculating directory size at $directory done: ${result.size}")

    // Cache the result.
    diskUsageByPath[directory] = result
    return result
  }
}
