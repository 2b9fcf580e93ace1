package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState

/**
 * Returns true if the channel is not eligible for update all.
 */
internal fun ToolManagerImpl.isNotUpdateAllEligible(
    states: Map<ChannelId, ChannelState>,
    channelId: String
): Boolean {
    val state = states[ChannelId(channelId)]
    // A channel with no state in the map counts as not eligible.
    return if (state != null) this.isUpdateAllEligible(state).not() else true
}
