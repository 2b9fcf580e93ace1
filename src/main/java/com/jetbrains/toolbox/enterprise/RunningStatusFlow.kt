/*
 * Limits a status flow to running statuses by collecting the source through
 * RunningStatusCollector; each collect call starts a new collection of the wrapped flow.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.manager.CheckingForUpdatesStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RunningStatusFlow(private val flow: Flow<CheckingForUpdatesStatus>) :
    Flow<CheckingForUpdatesStatus> {
    override suspend fun collect(collector: FlowCollector<CheckingForUpdatesStatus>) {
        flow.collect(RunningStatusCollector(collector))
    }
}
