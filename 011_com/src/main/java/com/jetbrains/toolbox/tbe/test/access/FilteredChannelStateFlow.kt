/*
 * Wraps an upstream state flow so that each collection collects it again and forwards the matching
 * states in their original order.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.tools.model.ChannelState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Keeps only [ChannelState.Idle] and [ChannelState.Uninstalled] in the channelState flow.
 */
class FilteredChannelStateFlow(private val upstream: Flow<ChannelState>) : Flow<ChannelState> {
    override suspend fun collect(collector: FlowCollector<ChannelState>) = upstream.collect { state ->
        if (state is ChannelState.Idle
            || state is ChannelState.Uninstalled
        ) {
            // Emitting inside the upstream lambda suspends the upstream until the downstream
            // collector has handled the state.
            collector.emit(state)
        }
    }
}
