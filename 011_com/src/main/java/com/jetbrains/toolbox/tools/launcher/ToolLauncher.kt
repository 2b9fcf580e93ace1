package com.jetbrains.toolbox.tools.launcher

import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.tools.model.InstalledTool
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.SharedFlow
import okio.Path

interface ToolLauncher {

  /**
   * Emits each launch together with the parameters it used.
   */
  val toolLaunch: SharedFlow<ToolLaunch>

  fun launchTool(
    toolId: String,
    channelId: String? = null,
    isExternal: Boolean = false,
    runAsMode: RunAsMode? = null,
    arguments: List<String>? = null,
  ): Deferred<Unit>

  /**
   * Starts a child tool from imagePath, handing it pathsToOpen.
   */
  fun launchChildTool(
    imagePath: Path,
    pathsToOpen: List<String>,
    runAsMode: RunAsMode,
  ): Deferred<Unit>

  data class ToolLaunch(
    val tool: InstalledTool,
    val processParameters: ProcessParameters,
  )
}
