package com.jetbrains.toolbox.entry

import kotlinx.coroutines.flow.FlowCollector

/**
 * Passes on only "true" values of a boolean flow
 */
class TruthyFilterCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // False values are dropped, so downstream never learns when the flag turns false again.
        if (value) {
            downstream.emit(value)
        }
    }
}
