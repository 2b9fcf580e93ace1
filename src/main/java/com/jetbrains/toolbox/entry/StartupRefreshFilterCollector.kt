/*
 * Forwards only true values to the downstream collector; false values are dropped without emitting
 * anything.
 */
package com.jetbrains.toolbox.entry

import kotlinx.coroutines.flow.FlowCollector

internal class StartupRefreshFilterCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            downstream.emit(value)
        }
    }
}
