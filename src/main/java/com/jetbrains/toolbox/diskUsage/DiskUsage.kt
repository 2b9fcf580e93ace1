/*
 * Serializable disk-usage record for the download cache, leftover IDE directories and backups;
 * both methods union the three categories' known directories.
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
  fun knownDirectoryDiskUsages(): Set<DirectoryDiskUsage> =
    leftoverIDEDirectories.knownDirectoryDiskUsages() +
      backups.knownDirectoryDiskUsages() +
      setOfNotNull(downloadCache)

  /**
   * Path counterpart of the set above; a null downloadCache adds nothing, and equal paths collapse
   * into one entry.
   */
  fun knownDirectoryPaths(): Set<Path> =
    leftoverIDEDirectories.knownDirectoryPaths() +
      backups.knownDirectoryPaths() +
      setOfNotNull(downloadCache?.path)
}
