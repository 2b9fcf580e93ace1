/*
 * Wraps a downstream FlowCollector and passes on only some emitted values.
 */
package com.jetbrains.toolbox.ui.widget.components

import kotlinx.coroutines.flow.FlowCollector

// Forwards every value except Int.MAX_VALUE.
class WidgetSectionsPaneFilterCollector<in T>(
    private val collector: FlowCollector<T>
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // Values must be Numbers, and toInt truncates or clamps non-Int values first.
        if ((value as Number).toInt() != Int.MAX_VALUE) {
            collector.emit(value)
        }
    }
}
