/*
 * Forwards only ChannelState.Idle values to the wrapped collector and drops the rest.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.tools.model.ChannelState
import kotlinx.coroutines.flow.FlowCollector

class TbeTestCommandExecutorExecuteDowngradeFilterIsInstance2<T>(private val collector: FlowCollector<T>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val it = value
        // This is a runtime check that ignores T, so null and values of other types are skipped
        // without error.
        if (it is ChannelState.Idle) {
            collector.emit(value)
        }
    }
}
