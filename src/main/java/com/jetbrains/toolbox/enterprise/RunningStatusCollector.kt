/*
 * Passes a status on to the wrapped collector only when its running flag is true; all other
 * statuses are dropped without effect.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.manager.CheckingForUpdatesStatus
import kotlinx.coroutines.flow.FlowCollector

class RunningStatusCollector(
    private val collector: FlowCollector<CheckingForUpdatesStatus>
) :
    FlowCollector<CheckingForUpdatesStatus> {
    override suspend fun emit(value: CheckingForUpdatesStatus) {
        if (value.running) {
            collector.emit(value)
        }
    }
}
