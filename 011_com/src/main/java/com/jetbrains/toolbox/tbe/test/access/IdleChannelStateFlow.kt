/*
 * Nothing runs until the flow is collected, and each collector starts its own collection of the
 * upstream.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.tools.model.ChannelState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Filters in only [ChannelState.Idle] in the channelState flow.
 */
class IdleChannelStateFlow(private val upstream: Flow<ChannelState>) : Flow<ChannelState> {
    override suspend fun collect(collector: FlowCollector<ChannelState>) = upstream.collect { state ->
        if (state is ChannelState.Idle) {
            // Other states are dropped silently, so collection waits until an idle state arrives
            // or the upstream completes.
            collector.emit(state)
        }
    }
}
