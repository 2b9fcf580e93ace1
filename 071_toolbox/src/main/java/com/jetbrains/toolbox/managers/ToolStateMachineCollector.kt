package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.State

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

/**
 * Runs a channel's state machine, invoking [ToolStateMachineAction] on each [State] of [stateMachine].
 * [invoke] will not return unless cancelled.
 */
internal class ToolStateMachineCollector(
    private val stateMachine: StateMachine<State, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable>,
    private val toolManager: ToolManagerImpl,
    private val channelId: ChannelId,
    private val channelScope: CoroutineScope,
) {

    /**
     * Collects [StateMachine.state] with [collectLatest] and passes all values to [ToolStateMachineAction].
     * An [IllegalStateException] is thrown on completion of the flow; as the state is a
     * [kotlinx.coroutines.flow.SharedFlow], which never completes, this should not throw.
     */
    suspend operator fun invoke(): Nothing = stateMachine.state.collectLatest(
        ToolStateMachineAction(
            toolManager, channelId, channelScope, stateMachine
        )::invoke
    ).let { error("SharedFlow never completes, this call should never return.") }
}
