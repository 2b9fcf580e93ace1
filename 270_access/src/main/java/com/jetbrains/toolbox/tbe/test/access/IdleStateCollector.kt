/*
 * Forwards only ChannelState.Idle values to the downstream collector and silently drops every
 * other value.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.tools.model.ChannelState

import kotlinx.coroutines.flow.FlowCollector

internal class IdleStateCollector<T>(private val downstream: FlowCollector<T>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // There is no else branch, so values that don't match are discarded without error.
        when (value) {
            is ChannelState.Idle -> {
                downstream.emit(value)
            }
        }
    }
}
