/*
 * Declares a suspending restart of a channel's tool that yields Success or one of two Failure
 * kinds, which can be matched exhaustively.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ChannelId

interface ToolRestartHelper {
    sealed interface RestartResult {
        data object Success: RestartResult
        sealed interface Failure: RestartResult
        data object FailedToShutdownTool: Failure
        data object FailedToApplyChanges: Failure
    }

    suspend fun restart(channelId: ChannelId): RestartResult
}
