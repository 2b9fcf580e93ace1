package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.tools.model.ChannelState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Transform the channelState flow that emits [ChannelState] values.
 *
 * The transformed flow outputs true when [upstream] emits [ChannelState.Uninstalled]; false otherwise.
 */
class UninstalledFlagFlow(private val upstream: Flow<ChannelState>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Emits one Boolean per upstream state with no deduplication, so consecutive
        // non-Uninstalled states each emit false again.
        upstream.collect { state ->
            collector.emit(state is ChannelState.Uninstalled)
        }
    }
}
