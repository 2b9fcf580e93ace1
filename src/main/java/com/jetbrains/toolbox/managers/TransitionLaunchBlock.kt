/*
 * Forwards one state machine's transition events into the shared producer scope. run suspends for
 * as long as the events flow keeps emitting, and ends when the flow completes or the job is
 * cancelled.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.common.TransitionEvent
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import kotlinx.coroutines.channels.ProducerScope

internal class TransitionLaunchBlock(
    private val stateMachine: StateMachine<ChannelState, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable>,
    private val producerScope: ProducerScope<TransitionEvent<ChannelState, ChannelEvent>>
) {
    suspend fun run() {
        stateMachine.events.collect(TransitionCollector(producerScope))
    }
}
