/*
 * Passes downstream only the update-check statuses whose reason is USER_REQUEST; a status with any
 * other reason is discarded without emitting anything.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.manager.CheckingForUpdatesStatus

import kotlinx.coroutines.flow.FlowCollector

private class UserRequestCollector(private val downstream : FlowCollector<CheckingForUpdatesStatus>) : FlowCollector<CheckingForUpdatesStatus> {
    override suspend fun emit(value: CheckingForUpdatesStatus) {
        if (value.reason == ModelUpdateReason.USER_REQUEST) {
            downstream.emit(value)
        }
    }
}
