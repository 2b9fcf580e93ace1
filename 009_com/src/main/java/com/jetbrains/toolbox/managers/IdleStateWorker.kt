/*
 * Decides an idle channel's next step: an update request when auto-update is on and the connection
 * is unrestricted, otherwise completion with the unchanged channel and tool.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState

class IdleStateWorker(private val isUnrestrictedConnection: () -> Boolean) :
    ChannelStateWorker<ChannelState.Idle> {
    override val state = ChannelState.Idle::class

    override suspend fun handle(state: ChannelState.Idle): ChannelEvent {
        // Because && short-circuits, the connection check runs only for auto-updating channels.
        return if (state.channel.autoUpdate && isUnrestrictedConnection()) ChannelEvent.Request.Update else ChannelEvent.Completed(
            state.channel,
            state.tool
        )
    }
}
