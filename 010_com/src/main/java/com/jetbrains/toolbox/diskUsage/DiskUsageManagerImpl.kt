/*
 * Measures the disk space used by the download cache, leftover IDE directories and tool backups,
 * and deletes them on request or on a timer. Every public operation holds one mutex, so scans and
 * deletions never overlap, and each cleanup ends with a rescan through updateUnsafe so the
 * published state shows what remains. A scan runs three child coroutines in parallel, each writing
 * its own part into the cached state flow, while status moves between Scanning, Cleaning and Idle.
 * Directory sizes are memoised by path and reused while a directory's own last-modified time is
 * unchanged.
 */
package com.jetbrains.toolbox.diskUsage

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.io.calculateSizeRecursively
import com.jetbrains.toolbox.common.io.sum
import com.jetbrains.toolbox.diskUsage.DiskUsageManager.Status
import com.jetbrains.toolbox.diskUsage.DiskUsageManager.Status.Cleaning
import com.jetbrains.toolbox.diskUsage.DiskUsageManager.Status.Cleaning.Target.BACKUP_DIRECTORIES
import com.jetbrains.toolbox.diskUsage.DiskUsageManager.Status.Cleaning.Target.DOWNLOAD_CACHE
import com.jetbrains.toolbox.diskUsage.DiskUsageManager.Status.Cleaning.Target.LEFTOVER_IDE_DIRECTORIES
import com.jetbrains.toolbox.diskUsage.DiskUsageManager.Status.Idle
import com.jetbrains.toolbox.diskUsage.DiskUsageManager.Status.Scanning
import com.jetbrains.toolbox.manager.CacheManager
import com.jetbrains.toolbox.manager.tool.ToolManagerProvider
import com.jetbrains.toolbox.network.DownloadManager
import java.io.IOException
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Instant
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

class DiskUsageManagerImpl(
  private val fileSystem: FileSystem,
  private val downloadManager: DownloadManager,
  private val leftoverIDEDirectoryProvider: LeftoverIDEDirectoryProvider,
  private val toolManagerProvider: ToolManagerProvider,
  cacheManager: CacheManager<DiskUsage>,
  coroutineScope: CoroutineScope,
) : DiskUsageManager {

  init {
    // Background loop that runs until the scope is cancelled; false means a non-forced download
    // cleanup and removal of orphan backups only, and each call takes the lock and rescans on its
    // own.
    coroutineScope.launch {
      // Clean up the download cache and orphan backups one minute after start, then every hour.
      delay(1.minutes)
      while (true) {
        cleanUpDownloadCache(false)
        cleanUpBackups(false)
        delay(1.hours)
      }
    }
  }

  private val _status = MutableStateFlow<Status>(Idle)
  override val status = _status.asStateFlow()
  /**
   * The cache manager's flow is updated in place, so every state change here is also written into
   * that cache.
   */
  private val _state = cacheManager.cache
  override val state = _state.asStateFlow()

  private val downloadCacheDirectory: Path
    get() = downloadManager.downloadDirectory

  /**
   * Used to make sure the operations using `fileSystem` are not executed in parallel.
   */
  private val fileSystemOperationLock = Mutex()
  /**
   * Seeded from the cached state so the first scan after start can reuse sizes of unchanged
   * directories instead of walking them again.
   */
  private val diskUsageByPath: MutableMap<okio.Path, DirectoryDiskUsage> =
    _state.value.knownDirectoryDiskUsages().associateBy { it.path }.toMutableMap()

  override suspend fun update(ignoreCache: Boolean) {
    fileSystemOperationLock.withLock {
      updateUnsafe(ignoreCache)
    }
  }

  /**
   * Must only be called while fileSystemOperationLock is held. coroutineScope waits for all three
   * children, and if one throws, its siblings are cancelled and the exception reaches the catch
   * below.
   */
  private suspend fun updateUnsafe(ignoreCache: Boolean) {
    _status.value = Scanning
    try {
      coroutineScope {
        launch {
          val downloadCache = getDiskUsage(downloadCacheDirectory, ignoreCache)
          _state.update { it.copy(downloadCache = downloadCache) }
        }
        launch {
          val leftoverIDEDirectories = leftoverIDEDirectoryProvider.getLeftoverIDEDirectories()
            .mapValues { (_, dirs) -> dirs.map { getDiskUsage(it, ignoreCache) }.toSet() }
          _state.update { it.copy(leftoverIDEDirectories = CategoryDiskUsage(leftoverIDEDirectories)) }
        }
        launch {
          val backups = toolManagerProvider.get().getBackupDirectories()
            .mapValues { (_, dirs) -> dirs.map { getDiskUsage(it, ignoreCache) }.toSet() }
          _state.update { it.copy(backups = CategoryDiskUsage(backups)) }
        }

        // Clean up cache to not constantly radically grow indefinitely.
        diskUsageByPath.keys.retainAll(_state.value.knownDirectoryPaths())
      }
    } catch (e: Exception) {
      // Rethrows if the caller was cancelled, so cancellation propagates instead of being logged
      // as a failed update.
      currentCoroutineContext().ensureActive()
      Logger.error(e, "Failed to update disk usage")
    } finally {
      // Reset even after a failure so the status never stays stuck on Scanning.
      _status.value = Idle
    }
  }

  override suspend fun cleanUpDownloadCache(force: Boolean) {
    fileSystemOperationLock.withLock {
      // The size is null when no scan has measured the download cache yet.
      _status.value = Cleaning(DOWNLOAD_CACHE, 1, _state.value.downloadCache?.size)
      try {
        downloadManager.cleanupDownloadDirectory(force)
      } catch (e: Exception) {
        Logger.error(e, "Couldn't clean download cache")
      } finally {
        // Rescans inside the same lock even if the cleanup threw, so state matches the directory
        // afterwards.
        updateUnsafe(false)
      }
    }
  }

  /**
   * A null tool removes leftovers of all tools; a tool without entries in the last scan leads to
   * the warning branch and no rescan.
   */
  override suspend fun cleanUpLeftoverDirectories(tool: LeftoverTool?) {
    fileSystemOperationLock.withLock {
      val directoryDiskUsages = _state.value.leftoverIDEDirectories
        .let { leftoverIDEDirectoriesPerTool ->
          if (tool == null) leftoverIDEDirectoriesPerTool.values.flatten()
          else leftoverIDEDirectoriesPerTool[tool] ?: emptySet()
        }

      if (directoryDiskUsages.isNotEmpty()) {
        // Count and total come from the last scan, for example two directories of 300 and 200
        // bytes give Cleaning(LEFTOVER_IDE_DIRECTORIES, 2, 500).
        _status.value = Cleaning(LEFTOVER_IDE_DIRECTORIES, directoryDiskUsages.size, directoryDiskUsages.map { it.size }.sum())
        val dirs = directoryDiskUsages.map { it.path }

        try {
          dirs.forEach { dir ->
            Logger.info("Removing leftover IDE directory $dir")
            // Caught per directory so one failed deletion does not stop the remaining ones; other
            // exceptions end the loop in the outer catch.
            try {
              fileSystem.deleteRecursively(dir)
            } catch (e: IOException) {
              Logger.error("Can't remove leftover IDE directory $dir: ${e.message}")
            }
          }
        } catch (e: Exception) {
          Logger.error(e, "Couldn't remove leftover IDE directories")
        } finally {
          updateUnsafe(false)
        }
      } else {
        val s = if (tool != null) " for tool $tool" else ""
        Logger.warn("Can't remove leftover IDE directories$s: none found")
      }
    }
  }

  override suspend fun cleanUpBackups(includeOwned: Boolean) {
    fileSystemOperationLock.withLock {
      cleanUpBackupsUnsafe(includeOwned)
      updateUnsafe(false)
    }
  }

  /**
   * Must only be called while the lock is held. Orphans are entries of the backup directory that
   * are not among the backups reported by the tool manager in the last scan; a missing backup
   * directory gives an empty list.
   */
  private suspend fun cleanUpBackupsUnsafe(includeOwned: Boolean) {
    try {
      val ownedBackupDiskUsages = _state.value.backups.values.flatten()
      val ownedBackupPaths = ownedBackupDiskUsages.map { it.path }.toSet()
      val orphanBackupDirectories = fileSystem.listOrNull(StandardPaths.toolboxBackupDir)?.filter { it !in ownedBackupPaths } ?: emptyList()
      if (orphanBackupDirectories.isNotEmpty()) {
        // No total size is given because orphan directories were never measured.
        _status.value = Cleaning(BACKUP_DIRECTORIES, orphanBackupDirectories.size, null)
        orphanBackupDirectories.forEach { dir ->
          try {
            fileSystem.deleteRecursively(dir)
          } catch (e: IOException) {
            Logger.warn("Couldn't delete orphan backup directory '$dir'")
          }
        }
      }

      if (includeOwned) {
        // Deletes every owned backup listed in the last scan, using the sizes measured then.
        _status.value = Cleaning(BACKUP_DIRECTORIES, ownedBackupDiskUsages.size, ownedBackupDiskUsages.map { it.size }.sum())
        ownedBackupDiskUsages.forEach { backupDiskUsage ->
          try {
            fileSystem.deleteRecursively(backupDiskUsage.path)
          } catch (e: IOException) {
            Logger.warn("Couldn't delete backup directory '${backupDiskUsage.path}': ${e.message}")
          }
        }
      }
    } catch (e: Exception) {
      currentCoroutineContext().ensureActive()
      Logger.error(e, "Error while cleaning up backup directories")
    } finally {
      // Set to Idle before the caller's rescan switches status to Scanning again.
      _status.value = Idle
    }
  }

  /**
   * Only the directory's own modification time is compared. For example, a cached entry stamped
   * 1000 ms is returned as is while the directory still reports 1000 ms. Missing metadata gives
   * null, which never equals a stored time, so the size is recalculated.
   */
  private fun getDiskUsage(directory: okio.Path, ignoreCache: Boolean): DirectoryDiskUsage {
    if (!ignoreCache) {
      val cachedInfo = diskUsageByPath[directory]
      if (cachedInfo != null) {
        val lastModified = getLastModified(directory)
        if (lastModified == cachedInfo.lastModifiedAt) {
          Logger.debug("Skipping not modified directory $directory")
          return cachedInfo
        }
      }
    }

    return doCalculateAndCacheDiskUsage(directory)
  }

  private fun getLastModified(path: okio.Path) =
    fileSystem.metadataOrNull(path)?.lastModifiedAtMillis?.let { Instant.fromEpochMilliseconds(it) }

  private fun doCalculateAndCacheDiskUsage(directory: okio.Path): DirectoryDiskUsage {
    Logger.info("Calculating directory size at $directory")
    val size = fileSystem.calculateSizeRecursively(directory)
    // A directory without readable metadata is stored with DISTANT_PAST as its time.
    val lastModified = getLastModified(directory) ?: Instant.DISTANT_PAST
    return DirectoryDiskUsage(directory, size, lastModified).also {
      Logger.info("Calculating directory size at $directory done: ${it.size}")
      // Each calculation replaces the memoised entry for this path, so the next non-forced scan
      // compares against the new time.
      diskUsageByPath[directory] = it
    }
  }
}
