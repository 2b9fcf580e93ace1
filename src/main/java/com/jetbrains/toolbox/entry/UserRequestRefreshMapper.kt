package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.ApplicationsRefreshStatus
import com.jetbrains.toolbox.ModelUpdateReason

import kotlinx.coroutines.flow.FlowCollector

/**
 * Converts the [ApplicationsRefreshStatus] into a [Boolean] whether a refresh requested by the user is running.
 */
class UserRequestRefreshMapper(private val downstream: FlowCollector<Boolean>) : FlowCollector<ApplicationsRefreshStatus> {
    override suspend fun emit(value: ApplicationsRefreshStatus) {
        // Every status yields exactly one value: statuses that are not refreshing, and refreshes
        // for any reason other than USER_REQUEST, both map to false.
        downstream.emit(value is ApplicationsRefreshStatus.Refreshing && value.reason is ModelUpdateReason.USER_REQUEST)
    }
}
