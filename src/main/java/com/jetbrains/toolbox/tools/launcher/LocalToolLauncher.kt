/*
 * Starts tools as coroutines in the given scope. For a channel, it looks up the installed tool in
 * the tool manager's current model and fills in the run-as mode and arguments from the channel
 * settings when the caller passes none. It then announces the launch on a shared flow and hands
 * the tool and process parameters to the process launcher. Child tools skip the model lookup and
 * the announcement.
 */
package com.jetbrains.toolbox.tools.launcher

import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.InstalledTool

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

import okio.Path

import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
class LocalToolLauncher(
  private val processLauncher: ProcessLauncher,
  private val toolManager: ToolManager,
  private val coroutineScope: CoroutineScope,
) : ToolLauncher {

  private val _toolLaunch = MutableSharedFlow<ToolLauncher.ToolLaunch>()
  override val toolLaunch: SharedFlow<ToolLauncher.ToolLaunch> = _toolLaunch.asSharedFlow()

  override fun launchTool(
    channelId: ChannelId,
    projectPath: String?,
    wait: Boolean,
    runAs: RunAsMode?,
    launchArguments: List<String>?
  ): Deferred<Unit> {
    return coroutineScope.async {
      // Failures here surface as exceptions when the returned Deferred is awaited.
      val channelState = toolManager.model.value[channelId] ?: error("Channel $channelId not found")

      val tool = channelState.tool as? InstalledTool ?: error("Channel $channelId is in invalid state")

      val asAdmin = runAs ?: if (channelState.channel.runAsAdministrator) {
        RunAsMode.RunAsAdministrator
      } else {
        RunAsMode.RunAsUser
      }

      val launchArguments = launchArguments ?: channelState.channel.launchArguments
      // The project path goes last: channel arguments [-a] with path /p give [-a, /p], and a null
      // path adds nothing.
      val arguments = launchArguments + listOfNotNull(projectPath)

      val toolParameters = ToolParameters.of(tool, channelState.channel)
      val processParameters = ProcessParameters(arguments, wait, asAdmin = asAdmin)
      // With no replay, emit reaches only current subscribers and completes before the process is
      // launched.
      _toolLaunch.emit(ToolLauncher.ToolLaunch(tool, processParameters))
      processLauncher.launch(toolParameters, processParameters)
    }
  }

  override fun launchChildTool(path: Path, arguments: List<String>, runAs: RunAsMode): Deferred<Unit> {
    return coroutineScope.async {
      processLauncher.launch(
        ToolParameters.of(path, arguments),
        ProcessParameters(asAdmin = runAs),
      )
    }
  }
}
