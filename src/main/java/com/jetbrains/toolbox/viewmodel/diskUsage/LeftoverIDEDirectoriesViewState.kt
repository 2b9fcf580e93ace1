/*
 * Immutable snapshot of leftover tools with their paths, total size and last modification time,
 * plus the tools being deleted. Progress is exposed through StateFlows, so collectors see changes
 * without a new snapshot.
 */
package com.jetbrains.toolbox.viewmodel.diskUsage

import com.jetbrains.toolbox.common.io.FileSize
import com.jetbrains.toolbox.diskUsage.LeftoverTool
import kotlin.time.Instant
import kotlinx.coroutines.flow.StateFlow

data class LeftoverIDEDirectoriesViewState(
    val fileManagerName: String?,
    val tools: List<ToolWithInfo>,
    val deletingTools: Set<LeftoverTool>,
    val deletingAll: Boolean,
    val deleteAllProgress: StateFlow<Float>?,
    val toolProgress: StateFlow<Map<LeftoverTool, Float>>,
) {
    data class ToolWithInfo(
        val tool: LeftoverTool,
        val paths: List<String>,
        val totalSize: FileSize,
        val lastModifiedAt: Instant,
    )
}
