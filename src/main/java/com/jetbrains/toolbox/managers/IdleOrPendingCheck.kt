package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.State

/**
 * Returns true if the given state is [ChannelState.Idle], [ChannelState.UpdatePending],
 * [ChannelState.ConfigurationPending], or [ChannelState.Terminal].
 */
internal fun isIdleOrPending(state: State): Boolean {
    // Any other state, including one that is not a ChannelState, returns false.
    return state is ChannelState.Idle
            || state is ChannelState.UpdatePending
            || state is ChannelState.ConfigurationPending
            || state is ChannelState.Terminal
}
