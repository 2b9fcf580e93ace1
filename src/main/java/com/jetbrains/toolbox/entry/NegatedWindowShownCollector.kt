/*
 * Wraps a downstream collector and forwards each received Boolean inverted, so true arrives as
 * false.
 */
package com.jetbrains.toolbox.entry

import kotlinx.coroutines.flow.FlowCollector

class NegatedWindowShownCollector(private val downstream: FlowCollector<Boolean>) :
    FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) = downstream.emit(!value)
}
