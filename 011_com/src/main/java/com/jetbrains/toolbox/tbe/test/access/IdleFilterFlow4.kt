package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.tools.model.ChannelState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow operator that filters state changes down to `Idle` notifications.
 *
 * All other states are dropped; only `Idle` updates are passed to the downstream collector.
 */
internal class IdleFilterFlow4(private val source: Flow<ChannelState>) : Flow<ChannelState> {

    override suspend fun collect(collector: FlowCollector<ChannelState>) {
        source.collect { state ->
            if (state is ChannelState.Idle) {
                // Source order is preserved; non-Idle states are skipped without buffering, so
                // nothing is held back between Idle updates.
                collector.emit(state)
            }
        }
    }
}
