/*
 * Forwards only Idle and Terminal channel states downstream, dropping every other state.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.State

import kotlinx.coroutines.flow.FlowCollector

class InstallIdeFilterCollector<T>(
    private val downstream: FlowCollector<T>
) : FlowCollector<T> {
    /**
     * Casting to State throws ClassCastException when a value is not a State.
     */
    override suspend fun emit(value: T): Unit =
        when (value as State) {
            is ChannelState.Idle -> downstream.emit(value)
            is ChannelState.Terminal -> downstream.emit(value)
            else -> {}
        }
}
