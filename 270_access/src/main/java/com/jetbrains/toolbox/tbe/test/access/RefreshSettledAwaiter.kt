package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.ApplicationsRefreshStatus

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.first

/**
 * Ignoring statuses before a running one keeps an earlier refresh's result from counting. If the
 * flow ends first, first throws NoSuchElementException.
 */
private class RefreshSettledAwaiter(private val executor: TbeTestCommandExecutor) {
    // Skips statuses until a refresh is running, then waits for it to finish or fail.
    suspend fun settle(scope: CoroutineScope): ApplicationsRefreshStatus =
        executor.applicationsRefresher.status
            .dropWhile { status -> !status.isRunning }
            .first { status ->
                status is ApplicationsRefreshStatus.FinishedSuccessfully ||
                    status is ApplicationsRefreshStatus.Failed
            }
}
