/*
 * Passes only true values downstream and drops false ones. Every value is cast to Boolean first.
 */
package com.jetbrains.toolbox.managers

import kotlinx.coroutines.flow.FlowCollector

class RestartRequestedCollector<T>(private val downstream: FlowCollector<T>) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        if (value as Boolean) {
            downstream.emit(value)
        }
    }
}
