/*
 * True while the state is neither Downloading nor PatchDownloading, so it turns false during
 * either download phase.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.State

internal class TbeTestCommandExecutorExecuteUpdateStatePredicate : suspend (state: State) -> Boolean {
    override suspend fun invoke(state: State): Boolean {
        return state !is ChannelState.Downloading && state !is ChannelState.PatchDownloading
    }
}
