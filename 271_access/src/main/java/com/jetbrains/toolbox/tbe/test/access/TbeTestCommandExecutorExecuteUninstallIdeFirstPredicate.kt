/*
 * True only for ChannelState.Idle or ChannelState.Terminal; the uninstall final-state lookup
 * passes it to first to choose the state it returns.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.State

internal class TbeTestCommandExecutorExecuteUninstallIdeFirstPredicate : suspend (channelState: State) -> Boolean {
    override suspend fun invoke(channelState: State): Boolean {
        return channelState is ChannelState.Idle || channelState is ChannelState.Terminal
    }
}
