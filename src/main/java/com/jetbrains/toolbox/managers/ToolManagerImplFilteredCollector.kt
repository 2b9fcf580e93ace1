/*
 * Wraps a downstream collector so that only true values reach it.
 */
package com.jetbrains.toolbox.managers

import kotlinx.coroutines.flow.FlowCollector

// Passes only `true` values downstream.
internal class ToolManagerImplFilteredCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // A false value is dropped without calling downstream.
        if (value) downstream.emit(value)
    }
}
