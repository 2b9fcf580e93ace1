package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.ApplicationsRefreshStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each collect sends source values through CheckForUpdatesStatusCollector, so
 * collectors see only user-requested finished or failed statuses.
 */
class TbeTestCommandExecutorExecuteCheckForUpdatesFilter1(private val flow: Flow<ApplicationsRefreshStatus>) : Flow<ApplicationsRefreshStatus> {
    override suspend fun collect(collector: FlowCollector<ApplicationsRefreshStatus>) {
        flow.collect(CheckForUpdatesStatusCollector(collector))
    }
}
