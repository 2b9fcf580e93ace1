/*
 * Starts one state-forwarding coroutine for each channel in the map, so all of their states are
 * merged into a single producer stream.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch

internal suspend fun ProducerScope<Pair<ChannelId, ChannelState>>.forwardAllChannelStates(
    channels: Map<ChannelId, StateMachine<ChannelState, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable>>,
) {
    // Each entry gets its own coroutine, and launch does not suspend, so this returns right away;
    // an empty map starts nothing.
    channels.forEach { (channelId, stateMachine) ->
        // Launched in the caller's context so the forwarders are tied to the current collection
        launch(currentCoroutineContext()) {
            forwardChannelStates(channelId, stateMachine)
        }
    }
}
