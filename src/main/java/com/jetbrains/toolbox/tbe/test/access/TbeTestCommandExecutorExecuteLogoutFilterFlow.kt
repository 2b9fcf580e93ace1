/*
 * Flow of account lists that emits only the empty lists of its upstream by sending each upstream
 * value through the filtering collector.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.accounts.JetBrainsAccount
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

@Suppress("UNCHECKED_CAST")
class TbeTestCommandExecutorExecuteLogoutFilterFlow(
    private val thisUnsafeTransformInlined: Flow<List<JetBrainsAccount>>
) : Flow<List<JetBrainsAccount>> {
    override suspend fun collect(collector: FlowCollector<List<JetBrainsAccount>>) {
        // Each collect call starts a new upstream collection; for upstream lists [a], [], [b], []
        // it emits [] twice.
        thisUnsafeTransformInlined.collect(
            collector = TbeTestCommandExecutorExecuteLogoutFilterCollector<List<JetBrainsAccount>>(
                downstream = collector
            )
        )
    }
}
