/*
 * Maps each incoming State to a Boolean, true only for ChannelState.Idle, and emits it downstream.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.State

import kotlinx.coroutines.flow.FlowCollector

class InstallIdeMapCollector<T>(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<T> {
    /**
     * Non-State values fail the cast.
     */
    override suspend fun emit(value: T) = downstream.emit(
        value as State is ChannelState.Idle
    )
}
