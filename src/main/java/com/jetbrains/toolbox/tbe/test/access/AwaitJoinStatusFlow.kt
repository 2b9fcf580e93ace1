/*
 * Each upstream status goes through a when expression that yields a Boolean. The also block
 * forwards the status only when that result is true, so upstream order is kept.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.ApplicationsRefreshStatus
import com.jetbrains.toolbox.ModelUpdateReason
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Leaves only [ApplicationsRefreshStatus.Failed] and [ApplicationsRefreshStatus.FinishedSuccessfully]
 * for [ModelUpdateReason.LOGGED_IN].
 */
class AwaitJoinStatusFlow(private val upstream: Flow<ApplicationsRefreshStatus>) : Flow<ApplicationsRefreshStatus> {
    override suspend fun collect(collector: FlowCollector<ApplicationsRefreshStatus>) = upstream.collect { status ->
        when {
            // The is check smart-casts status so that reason can be read. A Failed status with any
            // other reason falls through to false.
            status is ApplicationsRefreshStatus.Failed && status.reason == ModelUpdateReason.LOGGED_IN -> true
            status is ApplicationsRefreshStatus.FinishedSuccessfully && status.reason == ModelUpdateReason.LOGGED_IN -> true
            else -> false
        }.also { render ->
            if (render) collector.emit(status)
        }
    }
}
