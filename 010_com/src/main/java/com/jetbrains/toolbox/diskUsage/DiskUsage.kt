/*
 * Serializable disk-usage summary covering an optional download cache, leftover IDE directories
 * and backups, with helpers that merge each part's known directories into one set.
 */
package com.jetbrains.toolbox.diskUsage

import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.serialization.Serializable
import okio.Path

@Serializable
data class DiskUsage(
    val downloadCache: DirectoryDiskUsage? = null,
    val leftoverIDEDirectories: CategoryDiskUsage<LeftoverTool> = CategoryDiskUsage.empty(),
    val backups: CategoryDiskUsage<ChannelId> = CategoryDiskUsage.empty(),
) {
    fun knownDirectoryDiskUsages(): Set<DirectoryDiskUsage> {
        return (leftoverIDEDirectories.knownDirectoryDiskUsages()
                + backups.knownDirectoryDiskUsages()
                + setOfNotNull(downloadCache))
    }

    /**
     * Set union drops duplicate paths across parts, and a null download cache adds nothing.
     */
    fun knownDirectoryPaths(): Set<Path> {
        return (leftoverIDEDirectories.knownDirectoryPaths()
                + backups.knownDirectoryPaths()
                + setOfNotNull(downloadCache?.path))
    }
}
