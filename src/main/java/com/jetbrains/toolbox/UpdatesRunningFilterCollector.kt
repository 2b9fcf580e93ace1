/*
 * Forwards a (previous, current) pair of update-check statuses only when a user-requested check
 * has just stopped running, and drops every other pair.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.manager.CheckingForUpdatesStatus
import kotlinx.coroutines.flow.FlowCollector

internal class UpdatesRunningFilterCollector<T>(private val thisUnsafeFlow: FlowCollector<T>) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        val (prev, cur) = value as Pair<CheckingForUpdatesStatus, CheckingForUpdatesStatus>
        if (prev.running && prev.reason == ModelUpdateReason.USER_REQUEST && !cur.running) {
            thisUnsafeFlow.emit(value)
        }
    }

}
