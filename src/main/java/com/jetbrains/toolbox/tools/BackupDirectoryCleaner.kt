/*
 * Prunes a tool's channel backups on refresh. It keeps up to the configured limit of the newest
 * entries that still exist on disk, differ from the installed build and are newer than the cache
 * TTL. It deletes every other backup directory and returns a copy of the instance whose backup
 * list drops only the directories actually removed. A failed deletion is logged, and its entry
 * stays listed.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.tools.model.ChannelBackupEntry
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.displayNameWithoutVersion

import java.io.IOException

import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Clock

import okio.FileSystem
import okio.Path

import org.tinylog.kotlin.Logger

class BackupDirectoryCleaner(
  private val fileSystem: FileSystem,
  private val clock: Clock,
  private val settings: StateFlow<SelfSettings>,
  ) : ToolRefreshHandler {

  override suspend fun onRefresh(toolInstance: ToolInstance): ToolInstance {
    val backupOptions = toolInstance.channel.backupOptions
    val toolName = toolInstance.channel.displayNameWithoutVersion(toolInstance.tool)
    // Entries created before this instant are not preserved; with a 7-day TTL, a backup made 8
    // days ago is removed.
    val gracePeriodEnd = clock.now() - settings.value.internal.backupCacheTTL

    // A limit of zero or below preserves nothing, so every backup entry is eliminated.
    val backupEntriesToPreserve: Set<ChannelBackupEntry> =
      if (settings.value.backupLimit <= 0) emptySet() else backupOptions.entries
        .asSequence()
        .filter { fileSystem.exists(it.directory) }
        .filterNot { it.buildNumber == toolInstance.tool.buildNumber }
        .filterNot { it.createdAt < gracePeriodEnd }
        .sortedByDescending { it.createdAt }
        .take(settings.value.backupLimit)
        .toSet()

    // With five fresh existing entries, one matching the installed build and a limit of 2, the two
    // newest others survive and three are deleted.
    val backupEntriesToEliminate: Set<ChannelBackupEntry> = backupOptions.entries - backupEntriesToPreserve
    if (backupEntriesToEliminate.isEmpty()) {
      Logger.debug("No backups to remove for $toolName")
      return toolInstance
    }

    // removeBackup returns null on failure, so only directories that were really deleted are
    // collected here.
    val eliminatedDirectories = backupEntriesToEliminate.mapNotNull { entry ->
      val directory: Path = entry.directory
      Logger.info("Removing backup directory '${directory}' of ${toolName}, number of backups exceeds limit ${settings.value.backupLimit}")
      removeBackup(directory, toolName)
    }.toSet()

    // Filtering by directory also drops any other entry that shares a deleted directory.
    val remainingEntries = backupOptions.entries
      .filterNot { it.directory in eliminatedDirectories }
      .toSet()

    return toolInstance.copy(
      channel = toolInstance.channel.copy(
        backupOptions = backupOptions.copy(entries = remainingEntries)
      )
    )
  }

  private fun removeBackup(directory: Path, toolName: String): Path? {
    return try {
      fileSystem.deleteRecursively(directory)
      Logger.info("Removed backup directory '${directory}' of $toolName")
      directory
    } catch (e: IOException) {
      Logger.error("Can't remove backup directory '$directory' of $toolName, ${e.message}")
      null
    } catch (e: Exception) {
      Logger.error(e, "Can't remove backup directory '$directory' of $toolName")
      null
    }
  }
}
