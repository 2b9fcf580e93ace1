/*
 * Stops, starts and restarts installed tools, reusing the parameters of each tool's latest launch.
 * A coroutine started at construction records launch events from the launcher in a map keyed by
 * tool. startTool relaunches a tool only when its channel is Idle, passing on the stored settings.
 * restartTool shuts the process down and then starts it again, in that order.
 */
package com.jetbrains.toolbox.tools.troubleshooting

import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.os.process.model.Pid
import com.jetbrains.toolbox.tools.ToolProcessManager
import com.jetbrains.toolbox.tools.launcher.ProcessParameters
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class ToolsOperationsService(
    private val toolProcessManager: ToolProcessManager,
    private val toolLauncher: ToolLauncher,
    private val toolManager: ToolManager,
    coroutineScope: CoroutineScope
) {

    /**
     * Written only by the collector in init and read by startTool; a later launch of the same tool
     * overwrites the earlier entry.
     */
    private val launchParamsMap = mutableMapOf<InstalledTool, ProcessParameters>()

    init {
        // Remember the parameters of every launch so a restart can reuse them
        coroutineScope.launch {
            toolLauncher.toolLaunch.collect {
                launchParamsMap[it.tool] = it.processParameters
            }
        }
    }

     suspend fun shutdownTool(pid: Pid) {
        // An unknown pid returns without doing anything.
        val process = toolProcessManager.findByPid(pid) ?: return
        process.shutdown(true)
    }

     fun startTool(channelId: ChannelId) {
        getTool(channelId)
            .onFailure { throwable -> Logger.error(throwable) { "Cannot launch tool for channelId=$channelId" } }
            .onSuccess { tool ->
                val launchParamaters = launchParamsMap[tool]
                // With no recorded launch, wait is false and runAs and launchArguments are null.
                toolLauncher.launchTool(channelId, wait = launchParamaters?.wait ?: false, runAs = launchParamaters?.asAdmin, launchArguments = launchParamaters?.arguments)
            }
    }

     suspend fun restartTool(
        pid: Pid,
        channelId: ChannelId
    ) {
        shutdownTool(pid)
        startTool(channelId)
    }

    private fun getTool(channelId: ChannelId): Result<InstalledTool> {
        // Only Idle yields a tool; a missing channel or any other state gives a failure, which
        // startTool logs instead of launching.
        return when (val channelState = toolManager.channelState[channelId]?.value) {
            null -> {
                Result.failure(IllegalStateException("Tool not found for channelId=$channelId"))
            }

            is ChannelState.Idle -> {
                Result.success(channelState.tool)
            }

            else -> {
                Result.failure(IllegalStateException("Tool is not in the Idle state"))
            }
        }
    }
}
