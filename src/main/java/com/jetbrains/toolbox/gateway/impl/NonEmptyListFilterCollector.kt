package com.jetbrains.toolbox.gateway.impl

import kotlinx.coroutines.flow.FlowCollector

// Passes a list downstream only when it has at least one element.
internal class NonEmptyListFilterCollector<T: Any>(
    private val downstream: FlowCollector<List<T>>
) : FlowCollector<List<T>> {
    override suspend fun emit(value: List<T>) {
        // An empty list is swallowed, so downstream may never receive a value.
        if (value.isNotEmpty()) downstream.emit(value)
    }
}
