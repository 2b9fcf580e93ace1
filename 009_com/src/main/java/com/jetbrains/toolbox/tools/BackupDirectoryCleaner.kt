/*
 * Prunes a tool's backups on each refresh. A backup is kept only if its directory exists, it is
 * not of the current build and it is newer than the cache TTL, and then only the newest up to
 * backupLimit are kept. Every other entry has its directory deleted. Only entries whose deletion
 * succeeded are dropped from the returned channel, and the input instance comes back unchanged
 * when nothing qualifies for removal.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.displayNameWithoutVersion
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Clock
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger
import java.io.IOException

internal class BackupDirectoryCleaner(
    private val fileSystem: FileSystem,
    private val clock: Clock,
    private val settings: StateFlow<SelfSettings>
) : ToolRefreshHandler {
    override suspend fun onRefresh(toolInstance: ToolInstance): ToolInstance {
        val backupOptions = toolInstance.channel.backupOptions
        val toolName = toolInstance.channel.displayNameWithoutVersion(toolInstance.tool)

        // For example, with now at 12:00 and a 24-hour TTL, backups created before 12:00 the
        // previous day are not preserved.
        val gracePeriodEnd = clock.now() - settings.value.internal.backupCacheTTL

        // A limit of zero or less preserves nothing, so every entry becomes a candidate for
        // removal. With a limit of 2 and qualifying backups from t1<t2<t3, t3 and t2 are kept and
        // t1 is removed.
        val backupEntriesToPreserve = if (settings.value.backupLimit > 0) {
            backupOptions.entries
                .asSequence()
                .filter { fileSystem.exists(it.directory) }
                .filterNot { it.buildNumber == toolInstance.tool.buildNumber } // The backup of the current build is not kept.
                .filterNot { it.createdAt < gracePeriodEnd } // Backups older than the cache TTL are not kept.
                .sortedByDescending { it.createdAt }
                .take(settings.value.backupLimit)
                .toSet()
        } else setOf()

        val backupEntriesToEliminate = backupOptions.entries - backupEntriesToPreserve
        if (backupEntriesToEliminate.isEmpty()) {
            Logger.debug("No backups to remove for $toolName")
        } else {
            // mapNotNull keeps only the paths that were actually deleted, so entries whose
            // deletion failed stay listed in the channel.
            val eliminatedDirectories = backupEntriesToEliminate.mapNotNull {
                val directory = it.directory
                Logger.info("Removing backup directory '$directory' of $toolName, number of backups exceeds limit ${settings.value.backupLimit}")
                removeBackup(directory, toolName)
            }.toSet()

            return toolInstance.copy(
                channel = toolInstance.channel.copy(
                    backupOptions = backupOptions.copy(
                        entries = backupOptions.entries.filterNot { eliminatedDirectories.contains(it.directory) }.toSet()
                    )
                )
            )
        }
        return toolInstance
    }

    /**
     * Returns the path on success and null on failure; an IOException is logged with its message
     * only, any other exception with its stack trace, and none propagates.
     */
    private fun removeBackup(directory: Path, toolName: String): Path? {
        return try {
            fileSystem.deleteRecursively(directory)
            Logger.info("Removed backup directory '$directory' of $toolName")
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
