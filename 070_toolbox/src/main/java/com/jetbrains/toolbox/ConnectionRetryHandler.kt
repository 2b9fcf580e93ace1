/*
 * Suspending callback that ignores its scope and triggers the task manager's refresh, passing
 * true.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineScope

internal class ConnectionRetryHandler(private val scheduledRefresh: ScheduledRefresh) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        scheduledRefresh.taskManager.refresh(true)
    }
}
