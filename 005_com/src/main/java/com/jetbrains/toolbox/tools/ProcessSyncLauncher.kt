package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.ToolProcessManagerImpl.ToolProcessImpl
import com.jetbrains.toolbox.tools.ToolProcessManagerImpl.ToolProcessId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch

/**
 * Returns right after launching; the watch keeps running until the status flow ends or the caller
 * is cancelled.
 */
internal suspend fun CoroutineScope.launchFleetStatusWatch(
    manager: ToolProcessManagerImpl,
    processes: Map<ToolProcessId, ToolProcessImpl>,
) {
    // Runs in the caller's coroutine context so it is cancelled together with it
    launch(currentCoroutineContext()) {
        manager.watchFleetStatuses(processes)
    }
}
