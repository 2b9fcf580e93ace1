/*
 * Every state emitted by the machine's state flow is fed, with the given channel id, to a
 * forwarder from channelStateForwarder that writes into the producer scope.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.State
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.collectLatest

/**
 * Collects the model's states and forwards them to the given [channelFlow].
 */
internal suspend fun collectModelStates(
    stateMachine: StateMachine<State, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable>,
    channelFlow: ProducerScope<Pair<ChannelId, ChannelState>>,
    channelId: String
) {
    // This suspends while the state flow keeps emitting. If a newer state arrives before the
    // forwarder finishes with the previous one, the older handling is cancelled.
    stateMachine.state.collectLatest(channelStateForwarder(channelFlow, channelId))
}
