/*
 * Wraps a refresh-status flow; nothing runs until collect, and each collect collects the source
 * again.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.ApplicationsRefreshStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TbeTestCommandExecutorExecuteAwaitJoinTBEFilter1(private val flow: Flow<ApplicationsRefreshStatus>) : Flow<ApplicationsRefreshStatus> {
    override suspend fun collect(collector: FlowCollector<ApplicationsRefreshStatus>) {
        // Source values reach the caller only through a
        // TbeTestCommandExecutorExecuteAwaitJoinTBEFilter2 built for this collect.
        flow.collect(TbeTestCommandExecutorExecuteAwaitJoinTBEFilter2(collector))
    }
}
