/*
 * Forwards to the downstream collector only statuses whose running flag is true; a status with
 * running false is dropped and never reaches downstream.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.manager.CheckingForUpdatesStatus

import kotlinx.coroutines.flow.FlowCollector

private class RunningCheckCollector(private val downstream : FlowCollector<CheckingForUpdatesStatus>) : FlowCollector<CheckingForUpdatesStatus> {
    override suspend fun emit(value: CheckingForUpdatesStatus) {
        if (value.running) {
            downstream.emit(value)
        }
    }
}
