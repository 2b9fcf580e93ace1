/*
 * Collector wrapper that passes an update-check status downstream only while it reports running
 * and drops every other status.
 */
package com.jetbrains.toolbox.jbclient

import com.jetbrains.toolbox.manager.CheckingForUpdatesStatus
import kotlinx.coroutines.flow.FlowCollector

class RunningStatusCollector(
    private val downstream: FlowCollector<CheckingForUpdatesStatus>
) : FlowCollector<CheckingForUpdatesStatus> {
    override suspend fun emit(value: CheckingForUpdatesStatus) {
        if (value.running) downstream.emit(value)
    }
}
