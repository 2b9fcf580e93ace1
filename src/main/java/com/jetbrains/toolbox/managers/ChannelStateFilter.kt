/*
 * Collects the source only when this flow is collected. It re-emits ChannelState values in source
 * order and silently drops every other value.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.model.ChannelState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Passes on only the [ChannelState] values of the source flow.
 */
internal class ChannelStateFilter(private val source: Flow<Any>) : Flow<ChannelState> {

    override suspend fun collect(collector: FlowCollector<ChannelState>) {
        source.collect { value ->
            if (value is ChannelState) {
                collector.emit(value)
            }
        }
    }
}
