/*
 * Feeds each state emitted by a channel's state machine to processChannelState, in the order the
 * states arrive.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

internal suspend fun ToolManagerImpl.collectChannelStates(
    channelId: ChannelId,
    channelScope: CoroutineScope,
    launchScope: CoroutineScope,
    stateMachine: StateMachine<State, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable>,
) {
    // collectLatest cancels the block still handling an earlier state as soon as a newer state
    // arrives, so only the latest state is sure to be fully processed.
    stateMachine.state.collectLatest { state ->
        processChannelState(channelId, channelScope, launchScope, stateMachine, state)
    }
}
