/*
 * Flow collector that forwards a value downstream only when it is an empty list of
 * JetBrainsAccount and drops every non-empty one.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.accounts.JetBrainsAccount
import kotlinx.coroutines.flow.FlowCollector

@Suppress("UNCHECKED_CAST")
class TbeTestCommandExecutorExecuteLogoutFilterCollector<T>(
    private val downstream: FlowCollector<T>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A value that is not a List fails this cast.
        val list = (value as List<JetBrainsAccount>)
        if (list.isEmpty()) {
            downstream.emit(value)
        }
    }
}
