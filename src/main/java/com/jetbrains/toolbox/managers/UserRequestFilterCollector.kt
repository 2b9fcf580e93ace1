/*
 * Forwards only statuses whose reason is USER_REQUEST, dropping all others; each value is cast to
 * CheckingForUpdatesStatus, so other types throw ClassCastException.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.manager.CheckingForUpdatesStatus

import kotlinx.coroutines.flow.FlowCollector

class UserRequestFilterCollector<T>(
    private val collector: FlowCollector<T>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        if ((value as CheckingForUpdatesStatus).reason == ModelUpdateReason.USER_REQUEST) {
            collector.emit(value)
        }
    }
}
