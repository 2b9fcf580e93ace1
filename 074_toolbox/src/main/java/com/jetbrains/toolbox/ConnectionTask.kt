/*
 * Suspending task that asks the manager to refresh its summary.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineScope

suspend fun ConnectionTask(connectionScope: CoroutineScope, manager: TaskManager) {
    manager.refreshSummary(true)
}
