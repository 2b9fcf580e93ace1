package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.model.ChannelState

import kotlinx.coroutines.flow.FlowCollector

/**
 * A [kotlinx.coroutines.flow.FlowCollector] for [Any?] channel state flow(s), filtering non-[ChannelState] and
 * forwarding [ChannelState] instances to [collector] `as-is`, without modifying [collector]'s context.
 */
class ChannelStateFilterCollector(
    private val collector: FlowCollector<ChannelState>,
) : FlowCollector<Any?> {

    /**
     * Values that are not a ChannelState, including null, are dropped; emission suspends for as
     * long as the downstream collector does.
     */
    override suspend fun emit(value: Any?) {
        if (value is ChannelState) collector.emit(value)
    }
}
