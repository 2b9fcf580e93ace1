package com.jetbrains.toolbox.resharper

import com.jetbrains.toolbox.resharper.model.ReSharperToolExtension
import com.jetbrains.toolbox.resharper.model.reSharperExtension
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler

/**
 * Before a ReSharper tool's files go, runs the ReSharper installer with the tool's uninstall
 * arguments, so the build is deactivated in its hive. Tools without the ReSharper extension have
 * nothing to undo here.
 */
class ReSharperToolUninstallHandler(
  private val reSharperInstaller: ReSharperInstaller<ReSharperToolExtension>,
) : ToolUninstallHandler {
  override suspend fun onUninstall(toolInstance: ToolInstance): UninstallResult {
    val extension = toolInstance.tool.reSharperExtension ?: return UninstallResult.Success
    reSharperInstaller.uninstall(createReSharperTool(extension, toolInstance.tool, toolInstance.channel.installationDirectory))
    return UninstallResult.Success
  }
}
