/*
 * Declares disk-usage operations within a coroutine scope: current usage published as a StateFlow,
 * clearing the download cache, and removing leftover IDE directories.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.DiskUsage
import com.jetbrains.toolbox.datamodel.LeftoverIDEDirectoryInfo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

interface ApplicationDiskUsage : CoroutineScope {
    fun clearDownloadCache()
    suspend fun removeLeftoverIDEDirs(oldConfigDirs: List<LeftoverIDEDirectoryInfo>): List<LeftoverIDEDirectoryInfo>

    val diskUsage: StateFlow<DiskUsage>
}
