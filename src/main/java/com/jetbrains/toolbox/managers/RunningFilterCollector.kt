/*
 * Forwards only values whose running flag is true; each value is cast to CheckingForUpdatesStatus,
 * throwing for other types.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.manager.CheckingForUpdatesStatus

import kotlinx.coroutines.flow.FlowCollector

class RunningFilterCollector<T>(
    private val collector: FlowCollector<T>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        if ((value as CheckingForUpdatesStatus).running) {
            collector.emit(value)
        }
    }
}
