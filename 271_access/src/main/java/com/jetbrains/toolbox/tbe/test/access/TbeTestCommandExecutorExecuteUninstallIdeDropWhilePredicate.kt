/*
 * True for any state but ChannelState.Uninstalling; the uninstall final-state lookup passes it to
 * dropWhile to skip states until uninstalling starts.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.State

internal class TbeTestCommandExecutorExecuteUninstallIdeDropWhilePredicate : suspend (channelState: State) -> Boolean {
    override suspend fun invoke(channelState: State): Boolean {
        return channelState !is ChannelState.Uninstalling
    }
}
