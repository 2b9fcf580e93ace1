package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.manager.tool.ToolManagerProvider
import com.jetbrains.toolbox.tools.ToolProcessManagerProvider
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState.SupportRestart
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolProcessState
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Stops a channel's running tool before a restart (a pending update or configuration) and gives the
 * outcome as the channel's new restart state: Idle once every process of the tool has ended,
 * FailedToStopTool when one still runs after [timeout].
 */
class ToolStopHelper(
    private val toolManagerProvider: ToolManagerProvider,
    private val toolProcessManagerProvider: ToolProcessManagerProvider,
) {
    suspend fun stopTool(
        toolInstance: ToolInstance,
        force: Boolean,
        reason: UninstallResult = UninstallResult.Success,
        timeout: Duration = defaultShutdownTimeout,
    ): ChannelEvent {
        val toolProcessManager = toolProcessManagerProvider.toolProcessManager
        val channelId = toolManagerProvider.toolManager.tryFindChannelIdByInstallationPath(toolInstance.channel.installationDirectory)
        val processes = channelId?.let { toolProcessManager.getProcessesForChannel(it).first() }.orEmpty()
        processes.forEach { it.shutdown(force) }
        val stopped = withTimeoutOrNull(timeout) {
            processes.forEach { process -> process.state.first { it is ToolProcessState.Terminated } }
        } != null
        val restartState = if (stopped) SupportRestart.State.Idle else SupportRestart.State.FailedToStopTool(force)
        return ChannelEvent.RestartStateChanged(restartState, reason)
    }

    companion object {
        val defaultShutdownTimeout: Duration = 30.seconds
    }
}
