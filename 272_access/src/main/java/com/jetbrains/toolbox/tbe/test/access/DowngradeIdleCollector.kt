/*
 * Forwards only values that are ChannelState.Idle to the wrapped collector and silently drops
 * every other value.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.tools.model.ChannelState

import kotlinx.coroutines.flow.FlowCollector

class DowngradeIdleCollector<T>(private val downstream: FlowCollector<T>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        if (value is ChannelState.Idle) {
            downstream.emit(value)
        }
    }
}
