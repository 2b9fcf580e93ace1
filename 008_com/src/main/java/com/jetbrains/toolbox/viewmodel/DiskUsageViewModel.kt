/*
 * Exposes disk-usage data and cleanup actions to a UI. Construction launches a refresh that does
 * not force size recalculation. It then builds one view state from the manager's status and state
 * flows. Each cleanup method launches a manager call in the given scope and returns at once.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.diskUsage.DiskUsageManager
import com.jetbrains.toolbox.diskUsage.LeftoverTool
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class DiskUsageViewModel(
    private val diskUsageManager: DiskUsageManager,
    private val scope: CoroutineScope
) {

    val state: StateFlow<DiskUsageViewState>

    init {
        // This is launched before state is assigned, so the refresh runs alongside construction
        // and its results reach callers through the manager's flows.
        scope.launch { diskUsageManager.update(forceSizeUpdate = false) }

        state = combineStates(diskUsageManager.status, diskUsageManager.state) { status, state ->
            DiskUsageViewState(status, state)
        }
    }

    fun cleanDownloadCache() {
        // Download-cache and backup cleanup ask the manager for a completion notification;
        // leftover cleanup passes no such flag.
        scope.launch { diskUsageManager.cleanUpDownloadCache(showCompletedNotification = true) }
    }

    fun cleanLeftoverDirectories(tool: LeftoverTool) {
        scope.launch {
            diskUsageManager.cleanUpLeftoverDirectories(tool)
        }
    }

    fun cleanAllLeftoverDirectories() {
        scope.launch {
            diskUsageManager.cleanUpLeftoverDirectories()
        }
    }

    fun cleanBackups() {
        scope.launch { diskUsageManager.cleanUpBackups(showCompletedNotification = true) }
    }
}
