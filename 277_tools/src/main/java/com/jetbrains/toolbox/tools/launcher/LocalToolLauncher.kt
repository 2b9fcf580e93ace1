package com.jetbrains.toolbox.tools.launcher

import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.InstalledTool
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import okio.Path
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
class LocalToolLauncher(
  private val processLauncher: ProcessLauncher,
  private val toolManager: ToolManager
) : ToolLauncher {
  
  private val _toolLaunch = MutableSharedFlow<ToolLaunch>()
  override val toolLaunch = _toolLaunch.asSharedFlow()
  
  /**
   * Launches a tool with the specified parameters.
   *
   * @param channelId The identifier of the channel to launch
   * @param projectPath Optional path to a project to open. If provided, will be added to the launch arguments
   * @param wait Whether the launched process should be waited for
   * @param runAs Optional Mode to run as. If null, will use "runAsAdministrator" flag from channel config to choose RunAsAdministrator or RunAsUser.
   * @param launchArguments Optional list of arguments to pass to the tool on launch. If null, the channel's launch arguments are used.
   * @throws IllegalStateException if the channel is not found or is in invalid state
   */
  override suspend fun launchTool(
    channelId: ChannelId,
    projectPath: String?,
    wait: Boolean,
    runAs: RunAsMode?,
    launchArguments: List<String>?
  ) {
    // Reads the current model snapshot once. A missing channel throws IllegalStateException.
    val channelState = toolManager.model.value[channelId]
      ?: error("Channel $channelId not found")

    // Any tool state other than installed throws.
    val installedTool = channelState.tool as? InstalledTool
      ?: error("Channel $channelId is in invalid state")

    // An explicit runAs takes priority over the channel's runAsAdministrator setting.
    val runAsFlag = runAs ?: if (channelState.channel.runAsAdministrator) {
      RunAsMode.RunAsAdministrator
    } else {
      RunAsMode.RunAsUser
    }

    // Explicit arguments replace the channel's list rather than extend it, and the project path
    // always goes last. Channel ["-a"] with "/p" gives ["-a", "/p"], and explicit [] with "/p"
    // gives ["/p"].
    val args = (launchArguments ?: channelState.channel.launchArguments) + listOfNotNull(projectPath)
    val toolParameters = ToolParameters.of(installedTool, channelState.channel)
    val processParameters = ProcessParameters(
      arguments = args,
      wait = wait,
      runAs = runAsFlag
    )
    val toolLaunch = ToolLaunch(
      tool = installedTool,
      parameters = processParameters,
    )
    // Emitted before the process starts, so subscribers see the launch even if launching then
    // throws.
    _toolLaunch.emit(toolLaunch)
    processLauncher.launch(toolParameters, processParameters)
  }

  override suspend fun launchChildTool(
    path: Path,
    arguments: List<String>,
    runAs: RunAsMode
  ) {
    // Child launches are not emitted on toolLaunch and use default process settings apart from
    // runAs.
    processLauncher.launch(ToolParameters.of(path, arguments), ProcessParameters(runAs = runAs))
  }
}
