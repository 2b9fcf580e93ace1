/*
 * Sends one channel's state as a channelId-to-state pair, suspending while the producer's channel
 * is full.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import kotlinx.coroutines.channels.ProducerScope

internal suspend fun ProducerScope<Pair<ChannelId, ChannelState>>.sendChannelState(channelId: ChannelId, state: ChannelState) {
    send(channelId to state)
}
