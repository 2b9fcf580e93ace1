/*
 * Launches tools asynchronously in the supplied coroutine scope. It reads each channel's saved
 * state from the tool manager's model, builds tool and process parameters, and hands them to a
 * platform process launcher.
 */
package com.jetbrains.toolbox.tools.launcher

import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.InstalledTool
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import okio.Path

class LocalToolLauncher(
  private val processLauncher: ProcessLauncher,
  private val toolManager: ToolManager,
  private val coroutineScope: CoroutineScope,
) : ToolLauncher {

  override fun launchTool(channelId: ChannelId, projectPath: String?, wait: Boolean, runAs: RunAsMode?, launchArguments: List<String>?): Deferred<Unit> {
    return coroutineScope.async {
      // A missing channel or one without an installed tool throws inside the async block, so the
      // failure surfaces only when the Deferred is awaited.
      val savedState = toolManager.model.value[channelId] ?: error("Channel $channelId not found")
      val tool = savedState.tool as? InstalledTool ?: error("Channel $channelId is in invalid state")
      // An explicit runAs wins; otherwise the channel's runAsAdministrator setting chooses the
      // mode.
      val runAsMode = runAs ?: if (savedState.channel.runAsAdministrator) RunAsMode.RunAsAdministrator else RunAsMode.RunAsUser
      // Explicit launch arguments replace the channel's arguments rather than extending them. For
      // example, ["-a"] with project "/p" gives ["-a", "/p"], and a null project adds nothing.
      val finalLaunchArguments = (launchArguments ?: savedState.channel.launchArguments) + listOfNotNull(projectPath)
      processLauncher.launch(ToolParameters.of(tool, savedState.channel), ProcessParameters(arguments = finalLaunchArguments, wait = wait, asAdmin = runAsMode))
    }
  }

  override fun launchChildTool(path: Path, arguments: List<String>, runAs: RunAsMode): Deferred<Unit> {
    return coroutineScope.async {
      // Child tools use default process parameters apart from the run mode.
      processLauncher.launch(ToolParameters.of(path, arguments), ProcessParameters(asAdmin = runAs))
    }
  }
}
