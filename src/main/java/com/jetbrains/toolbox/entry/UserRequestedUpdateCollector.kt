/*
 * Filters update-check statuses. Only statuses that are running and were caused by a user request
 * reach downstream; all others, including the finished status of a user-requested check, are
 * dropped.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.manager.CheckingForUpdatesStatus

import kotlinx.coroutines.flow.FlowCollector

class UserRequestedUpdateCollector(private val downstream: FlowCollector<CheckingForUpdatesStatus>) :
    FlowCollector<CheckingForUpdatesStatus> {
    override suspend fun emit(value: CheckingForUpdatesStatus) {
        if (value.running && value.reason == ModelUpdateReason.USER_REQUEST) {
            downstream.emit(value)
        }
    }
}
