/*
 * Passes on only Failed or FinishedSuccessfully statuses whose reason is USER_REQUEST and drops
 * every other value.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.ApplicationsRefreshStatus
import com.jetbrains.toolbox.ModelUpdateReason
import kotlinx.coroutines.flow.FlowCollector

class CheckForUpdatesStatusCollector<T>(private val collector: FlowCollector<T>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A value that is not an ApplicationsRefreshStatus, null included, throws
        // ClassCastException here, and the exception propagates out of emit.
        val status = value as ApplicationsRefreshStatus
        if (status is ApplicationsRefreshStatus.Failed && status.reason is ModelUpdateReason.USER_REQUEST ||
            status is ApplicationsRefreshStatus.FinishedSuccessfully && status.reason is ModelUpdateReason.USER_REQUEST
        ) {
            collector.emit(value)
        }
    }
}
