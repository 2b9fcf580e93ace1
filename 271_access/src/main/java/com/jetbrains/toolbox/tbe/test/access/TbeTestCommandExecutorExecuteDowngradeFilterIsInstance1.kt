/*
 * Wraps a flow of Any? so each collect routes values through
 * TbeTestCommandExecutorExecuteDowngradeFilterIsInstance2.
 */
package com.jetbrains.toolbox.tbe.test.access

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TbeTestCommandExecutorExecuteDowngradeFilterIsInstance1(private val flow: Flow<Any?>) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        // Each collect gets its own filter around its own collector.
        flow.collect(TbeTestCommandExecutorExecuteDowngradeFilterIsInstance2(collector))
    }
}
