/*
 * Passes only ChannelState.Idle values, unchanged, to the downstream collector; all other values
 * are dropped.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.tools.model.ChannelState

import kotlinx.coroutines.flow.FlowCollector

internal class IdleStateTransformCollector<T>(private val downstream: FlowCollector<T>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        when (value) {
            is ChannelState.Idle -> {
                // Emitting here suspends until the downstream collector has handled the value.
                downstream.emit(value)
            }
        }
    }
}
