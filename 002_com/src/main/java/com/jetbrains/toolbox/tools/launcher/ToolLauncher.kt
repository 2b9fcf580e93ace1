package com.jetbrains.toolbox.tools.launcher

import com.jetbrains.toolbox.interop.RunAsMode
import kotlinx.coroutines.Deferred
import okio.Path

/**
 * Interface for services that allow launching other tools.
 */
interface ToolLauncher {

  /**
   * Launches a tool installed with Toolbox.
   *
   * @param toolId tool id
   * @param channelId channel id. Can be `null` (default), in which case latest installed version will be found
   * @param openWindow true if we want the application to open a new window, false otherwise
   * @param runAs indicate if the program will be running as admin
   * @param additionalParameter additional parameters that needs to be passed to the new tool.
   * @return [Deferred] object that indicates if tool launch succeeded or failed.
   */
  fun launchTool(
    toolId: String,
    channelId: String? = null,
    openWindow: Boolean = false,
    runAs: RunAsMode? = null,
    additionalParameter: List<String>? = null
  ): Deferred<Unit>

  /**
   * Launches a tool that was not installed with Toolbox.
   *
   * @param path full path to executable
   * @param arguments sequence of arguments will be passed to execution
   * @return whether the invocation succeeded.
   */
  fun launchChildTool(path: Path, arguments: List<String>, runAs: RunAsMode): Deferred<Unit>
}
