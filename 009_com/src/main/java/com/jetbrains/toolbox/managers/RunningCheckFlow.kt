/*
 * Wraps a status flow so that each collection yields only the statuses whose running flag is set,
 * filtered through a RunningCheckCollector created for that collector.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.manager.CheckingForUpdatesStatus

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class RunningCheckFlow(private val source : Flow<CheckingForUpdatesStatus>) : Flow<CheckingForUpdatesStatus> {
    override suspend fun collect(collector: FlowCollector<CheckingForUpdatesStatus>) {
        source.collect(RunningCheckCollector(collector))
    }
}
