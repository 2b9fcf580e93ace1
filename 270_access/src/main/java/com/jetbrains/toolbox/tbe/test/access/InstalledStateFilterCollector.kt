/*
 * Forwards ChannelState.Idle and ChannelState.Terminal values to the downstream collector and
 * discards any other value.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.tools.model.ChannelState

import kotlinx.coroutines.flow.FlowCollector

internal class InstalledStateFilterCollector<T>(private val downstream: FlowCollector<T>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // With no else branch, unmatched values produce no emission.
        when (value) {
            is ChannelState.Idle, is ChannelState.Terminal -> downstream.emit(value)
        }
    }
}
