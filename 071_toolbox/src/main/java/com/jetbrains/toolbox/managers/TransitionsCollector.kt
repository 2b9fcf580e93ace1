/*
 * Keeps exactly one transition-forwarding job per channel in step with the current map. Channels
 * new to the map get a job launched in the manager's coroutine scope, and channels gone from it
 * have their job cancelled and dropped. contextPerChannel carries this bookkeeping across calls.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.common.TransitionEvent
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.State
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.launch

/**
 * Collects transitions for each state machine and forwards them to the given [scope].
 * Channels that are no longer present have their collecting job cancelled.
 */
internal suspend fun collectTransitions(
    states: Map<ChannelId, StateMachine<State, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable>>,
    contextPerChannel: MutableMap<ChannelId, Job>,
    impl: ToolManagerImpl,
    scope: ProducerScope<TransitionEvent<State, ChannelEvent>>
) {
    // A channel that already has a job is skipped, so calling again with the same map launches
    // nothing new.
    states.forEach { (channelId, value) ->
        if (contextPerChannel.containsKey(channelId).not()) {
            // The job is launched in impl's scope rather than the caller's, so it outlives this
            // call until cancelled below.
            contextPerChannel[channelId] = impl.coroutineScope.launch {
                value.forwardTransitions(scope)
            }
        }
    }
    // The keys are copied to a set first, so the key view is not changed while it is being
    // filtered.
    val obsoleteChannels = contextPerChannel.keys.filter { channelId ->
        states.containsKey(channelId).not()
    }.toSet()
    obsoleteChannels.forEach { channelId ->
        contextPerChannel[channelId]?.cancel()
    }
    // Dropping the keys lets a channel that reappears later get a fresh job.
    contextPerChannel.keys.removeAll(obsoleteChannels)
}
