/*
 * Turns a single channel state machine's states into channelId-to-state pairs sent to the
 * producer's channel.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.collectLatest

internal suspend fun ProducerScope<Pair<ChannelId, ChannelState>>.forwardChannelStates(
    channelId: ChannelId,
    stateMachine: StateMachine<ChannelState, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable>,
) {
    // With collectLatest, a send still suspended on a full channel is cancelled when a newer state
    // arrives, so slow consumers may skip intermediate states.
    stateMachine.state.collectLatest { state ->
        sendChannelState(channelId, state)
    }
}
