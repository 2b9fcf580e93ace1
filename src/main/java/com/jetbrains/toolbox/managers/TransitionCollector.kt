/*
 * Bridges a flow to a channel: each emitted transition event is sent into the producer scope, so
 * emit suspends while the channel cannot take more.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.common.TransitionEvent
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

internal class TransitionCollector(private val producerScope: ProducerScope<TransitionEvent<ChannelState, ChannelEvent>>) :
    FlowCollector<TransitionEvent<ChannelState, ChannelEvent>> {
    override suspend fun emit(value: TransitionEvent<ChannelState, ChannelEvent>) {
        producerScope.send(value)
    }
}
