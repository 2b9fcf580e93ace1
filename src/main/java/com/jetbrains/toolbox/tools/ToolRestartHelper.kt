/*
 * Restarts the tool on a channel. It asks the state manager to stop the tool, waits on the tool's
 * state flow until the state settles, then relaunches the tool through the launch manager. The
 * sealed result lets callers tell a failed shutdown apart from a tool that was removed or reached
 * a terminal state.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.platform.logging.withAppendedLogPrefix
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolDescription
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.first
import org.tinylog.kotlin.Logger

class ToolRestartHelper(
    private val toolStateManager: ToolStateManager,
    private val toolLaunchManager: ToolLaunchManager
) {
    sealed interface RestartResult {
        data object Success : RestartResult
        sealed interface Failure : RestartResult
        data object FailedToShutdownTool : Failure
        data object FailedToApplyChanges : Failure
    }

    /**
     * True only for a SupportRestart state whose restart state records a failed stop.
     */
    val ToolDescription.State.failedToStop: Boolean
        get() = this is ToolDescription.State.SupportRestart &&
                this.restartState is ChannelState.SupportRestart.State.FailedToStopTool

    suspend fun restart(channelId: ChannelId): RestartResult =
        withAppendedLogPrefix("Restarting ${channelId}") {
            val toolFlow = toolStateManager.getInstalledTool(channelId)
            val currentState = toolFlow.value?.state

            // A missing tool or missing state counts as false here.
            val failedToStop = currentState?.failedToStop ?: false
            toolStateManager.stopToUpdate(channelId, failedToStop)
            Logger.debug("Waiting for tool $channelId to be idle")
            // Leading failed-stop states, such as one left over from an earlier attempt, are
            // dropped first so that a stale failure does not end the wait at once. After that, the
            // first null, terminal, idle or failed-stop state is taken.
            val tool = toolFlow
                .dropWhile { it?.state?.failedToStop ?: false }
                .first { it == null || it.state.isTerminal || it.state.isIdle || it.state.failedToStop }


            // A removed tool or a terminal state cannot be relaunched.
            if (tool == null || tool.state.isTerminal) {
                Logger.error("Tool $channelId is not idle.")
                return@withAppendedLogPrefix RestartResult.FailedToApplyChanges
            }

            if (tool.state.failedToStop) {
                Logger.error("Failed to stop $channelId.")
                return@withAppendedLogPrefix RestartResult.FailedToShutdownTool
            }

            // Reached only for an idle tool, which is relaunched with its existing tool id and
            // run-as mode.
            toolLaunchManager.launchTool(channelId, toolId = tool.toolId, runAsMode = tool.runAsMode)
            return@withAppendedLogPrefix RestartResult.Success

        }
}
