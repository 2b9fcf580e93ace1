/*
 * Declares a contract for scanning disk usage and cleaning up the download cache, leftover tool
 * directories and backups, with the scan or cleanup phase, the usage result and the leftover
 * cleanup progress exposed as state flows.
 */
package com.jetbrains.toolbox.diskUsage

import com.jetbrains.toolbox.common.io.FileSize
import kotlinx.coroutines.flow.StateFlow

interface DiskUsageManager {
    val status: StateFlow<Status>
    val state: StateFlow<DiskUsage>
    val leftoverCleanupProgress: StateFlow<LeftoverCleanupProgress?>
    suspend fun update(ignoreCache: Boolean)
    suspend fun cleanUpDownloadCache(all: Boolean)
    /**
     * Callers may omit tool, in which case null is passed instead of a specific LeftoverTool.
     */
    suspend fun cleanUpLeftoverDirectories(tool: LeftoverTool? = null)
    suspend fun cleanUpBackups(all: Boolean)

    sealed class Status {
        data object Idle : Status()
        data object Scanning : Status()
        // Unlike Idle and Scanning, this is a plain class carrying the cleanup target, a directory
        // count and a total size that may be null.
        class Cleaning(
            val target: Target,
            val directoryCount: Int,
            val totalSize: FileSize?
        ) : Status() {
            enum class Target {
                DOWNLOAD_CACHE,
                LEFTOVER_IDE_DIRECTORIES,
                BACKUP_DIRECTORIES
            }
        }
    }
}
