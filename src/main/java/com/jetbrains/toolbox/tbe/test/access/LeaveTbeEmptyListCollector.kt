/*
 * Forwards only empty lists downstream; non-empty lists are dropped and non-list values fail the
 * cast.
 */
package com.jetbrains.toolbox.tbe.test.access

import kotlinx.coroutines.flow.FlowCollector

class LeaveTbeEmptyListCollector<T>(
    private val downstream: FlowCollector<T>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        when ((value as List<*>).isEmpty()) {
            true -> downstream.emit(value)
            else -> {}
        }
    }
}
