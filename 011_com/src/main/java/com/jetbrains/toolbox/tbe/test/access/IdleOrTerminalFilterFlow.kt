package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.tools.model.ChannelState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow operator that passes both [ChannelState.Idle] and [ChannelState.Terminal] states
 * and drops all others.
 */
internal class IdleOrTerminalFilterFlow(private val source: Flow<ChannelState>) : Flow<ChannelState> {

    override suspend fun collect(collector: FlowCollector<ChannelState>) {
        source.collect { state ->
            if (state is ChannelState.Idle || state is ChannelState.Terminal) {
                collector.emit(state)
            }
        }
    }
}
