/*
 * Feeds a channel's state machine into a ChannelStateCollector, so each state it emits is handled
 * with the manager, the channel id, the channel scope and the caller's scope as the tool scope.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

class ToolStateMachineCollector(
    private val stateMachine: StateMachine<ChannelState, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable>,
    private val manager: ToolManagerImpl,
    private val channelId: String,
    private val channelScope: CoroutineScope
) {
    /**
     * Because this is a CoroutineScope extension, the caller's scope becomes toolScope, and the
     * call suspends while the state flow is being collected.
     */
    suspend fun CoroutineScope.collect() {
        // collectLatest cancels the handling of a state as soon as a newer one arrives.
        stateMachine.state.collectLatest(
            action = ChannelStateCollector(
                manager = manager,
                channelId = channelId,
                channelScope = channelScope,
                toolScope = this,
                stateMachine = stateMachine
            )
        )
    }
}
