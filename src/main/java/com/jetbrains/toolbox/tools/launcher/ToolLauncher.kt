/*
 * Declares how tools are started, either by channel or by path. Each call returns a Deferred, and
 * launches are exposed as a shared flow of ToolLaunch records that pair the installed tool with
 * its process parameters.
 */
package com.jetbrains.toolbox.tools.launcher

import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.InstalledTool
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.SharedFlow
import okio.Path

interface ToolLauncher {

  val toolLaunch: SharedFlow<ToolLaunch>

  fun launchTool(
    channelId: ChannelId,
    projectPath: String? = null,
    wait: Boolean = false,
    runAs: RunAsMode? = null,
    launchArguments: List<String>? = null,
  ): Deferred<Unit>

  /**
   * Starts a child tool from path, handing it arguments.
   */
  fun launchChildTool(
    path: Path,
    arguments: List<String>,
    runAs: RunAsMode,
  ): Deferred<Unit>

  data class ToolLaunch(
    val tool: InstalledTool,
    val processParameters: ProcessParameters,
  )
}
