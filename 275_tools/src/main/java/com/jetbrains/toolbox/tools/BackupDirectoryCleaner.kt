package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.displayNameWithoutVersion

import java.io.IOException

import kotlin.time.Clock

import kotlinx.coroutines.flow.StateFlow

import okio.FileSystem
import okio.Path

import org.tinylog.kotlin.Logger

/**
 * Tool refresh handler that ensures the number of backup directories for a tool does not exceed the configured backup limit.
 *
 * The handler checks the backup entries associated with the given [ToolInstance], removes installation backups that are
 * older than the allowed retention period, does not keep the backup corresponding to the current tool build, and keeps at most
 * the configured number of the most recent backups.
 *
 * If a backup directory cannot be removed, the failure is logged and processing continues for the remaining backups.
 *
 * @property clock Provides current time used to evaluate backup TTL.
 * @property settings Provides backup retention limits, such as the maximum number of backups and backup cache TTL.
 */
internal class BackupDirectoryCleaner(
    private val fileSystem: FileSystem,
    private val clock: Clock,
    private val settings: StateFlow<SelfSettings>
) : ToolRefreshHandler {

    override suspend fun onRefresh(toolInstance: ToolInstance): ToolInstance {
        val backupOptions = toolInstance.channel.backupOptions
        val toolName = toolInstance.channel.displayNameWithoutVersion(toolInstance.tool)

        // Backups created before this instant are past the cache TTL, e.g. now minus 7 days.
        val gracePeriodEnd = clock.now() - settings.value.internal.backupCacheTTL
        // A backupLimit of zero or below preserves nothing, so every backup entry is removed.
        val backupDirsToPreserve = if (settings.value.backupLimit > 0) {
            backupOptions.entries
                .asSequence()
                .filter { fileSystem.exists(it.directory) }
                .filterNot { it.buildNumber == toolInstance.tool.buildNumber }
                .filterNot { it.createdAt < gracePeriodEnd } // backups older than the cache TTL are not preserved
                .sortedByDescending { it.createdAt }
                .take(settings.value.backupLimit)
                .toSet()
        } else emptySet()

        // This includes entries whose directory no longer exists and the entry for the current
        // build.
        val backupDirsToCleanUp = backupOptions.entries - backupDirsToPreserve
        if (backupDirsToCleanUp.isEmpty()) {
            Logger.debug("No backups to remove for $toolName")
            return toolInstance // nothing to clean up
        }

        // Only directories whose deletion succeeded are kept; failed ones return null and are
        // skipped.
        val directoriesCleanedUp = backupDirsToCleanUp.mapNotNull { choice ->
            val backup = choice.directory
            Logger.info("Removing backup directory '$backup' of $toolName, number of backups exceeds limit ${settings.value.backupLimit}")
            removeBackup(backup, toolName)
        }.toSet()

        // Entries whose removal failed remain recorded, so a later refresh retries them.
        return toolInstance.copy(
            channel = toolInstance.channel.copy(
                backupOptions = backupOptions.copy(
                    entries = backupOptions.entries.filter { it.directory !in directoriesCleanedUp }.toSet()
                )
            )
        )
    }

    /**
     * Returns the path on success, or null after logging any failure, so one failure never aborts
     * the loop.
     */
    private fun removeBackup(
        directory: Path,
        toolName: String
    ): Path? {
        try {
            fileSystem.deleteRecursively(directory)
            Logger.info("Removed backup directory '$directory' of $toolName")
            return directory
        } catch (e: IOException) {
            Logger.error("Can't remove backup directory '$directory' of $toolName, ${e.message}")
        } catch (e: Exception) {
            Logger.error(e, "Can't remove backup directory '$directory' of $toolName")
        }
        return null
    }
}
