/*
 * Passes the initial event to a channel's state machine, so its first transition goes through the
 * same process call as later events.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState

internal suspend fun processInitialEvent(
    stateMachine: StateMachine<ChannelState, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable>,
    initial: ChannelEvent,
) {
    stateMachine.process(initial)
}
