/*
 * Maps each refresh status to whether it is a Refreshing state caused by a user request, emitting
 * one Boolean per status.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.ApplicationsRefreshStatus
import com.jetbrains.toolbox.ModelUpdateReason

import kotlinx.coroutines.flow.FlowCollector

internal class StartupRefreshMapCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<ApplicationsRefreshStatus> {
    override suspend fun emit(value: ApplicationsRefreshStatus) {
        val refreshing = value as? ApplicationsRefreshStatus.Refreshing
        // Any status that is not Refreshing leaves the reason null, so the check yields false.
        downstream.emit(refreshing?.reason is ModelUpdateReason.USER_REQUEST)
    }
}
