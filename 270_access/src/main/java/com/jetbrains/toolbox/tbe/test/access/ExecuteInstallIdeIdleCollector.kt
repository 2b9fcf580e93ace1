/*
 * Turns each State into a Boolean that is true only for ChannelState.Idle, so every source value
 * produces exactly one downstream emission and none are dropped.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.State

import kotlinx.coroutines.flow.FlowCollector

class ExecuteInstallIdeIdleCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<State> {
    override suspend fun emit(value: State) {
        downstream.emit(value is ChannelState.Idle)
    }
}
