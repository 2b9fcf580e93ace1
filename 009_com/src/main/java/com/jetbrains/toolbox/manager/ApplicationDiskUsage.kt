package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.datamodel.DiskUsage
import com.jetbrains.toolbox.datamodel.LeftoverIDEDirectoryInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/** The disk space the tools take, and the clean-ups the settings page offers. */
interface ApplicationDiskUsage : CoroutineScope {
  val diskUsage: StateFlow<DiskUsage>

  suspend fun clearDownloadCache()

  /** Deletes the given leftover directories; returns the ones removed. */
  suspend fun removeLeftoverIDEDirs(oldConfigDirs: List<LeftoverIDEDirectoryInfo>): List<LeftoverIDEDirectoryInfo>
}
