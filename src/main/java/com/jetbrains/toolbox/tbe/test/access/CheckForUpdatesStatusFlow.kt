/*
 * Filters refresh statuses down to those from a user-requested refresh and keeps upstream order,
 * and each collection collects the upstream again. The when expression yields a Boolean, and also
 * emits the status only when it is true.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.ApplicationsRefreshStatus
import com.jetbrains.toolbox.ModelUpdateReason
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Leaves only [ApplicationsRefreshStatus.Failed] and [ApplicationsRefreshStatus.FinishedSuccessfully]
 * for [ModelUpdateReason.USER_REQUEST].
 */
class CheckForUpdatesStatusFlow(private val upstream: Flow<ApplicationsRefreshStatus>) : Flow<ApplicationsRefreshStatus> {
    override suspend fun collect(collector: FlowCollector<ApplicationsRefreshStatus>) = upstream.collect { status ->
        when {
            // Any other status type, or a matching type with a different reason, maps to false and
            // is dropped.
            status is ApplicationsRefreshStatus.Failed && status.reason == ModelUpdateReason.USER_REQUEST -> true
            status is ApplicationsRefreshStatus.FinishedSuccessfully && status.reason == ModelUpdateReason.USER_REQUEST -> true
            else -> false
        }.also { render ->
            if (render) collector.emit(status)
        }
    }
}
