package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.tools.model.ChannelState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow operator that filters state changes down to `Idle` notifications.
 *
 * All other states are dropped; only `Idle` updates are passed to the downstream collector.
 */
internal class IdleFilterFlow(private val source: Flow<ChannelState>) : Flow<ChannelState> {

    override suspend fun collect(collector: FlowCollector<ChannelState>) {
        // Returns only when the source completes; a source that never ends and never reaches Idle
        // leaves the collector waiting.
        source.collect { state ->
            if (state is ChannelState.Idle) {
                collector.emit(state)
            }
        }
    }
}
