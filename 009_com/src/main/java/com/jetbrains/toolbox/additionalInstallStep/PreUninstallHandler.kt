/*
 * Runs a tool's pre-uninstall steps through applyAdditionalInstallSteps before removal. It reports
 * NotSupported when the tool declares no such steps and Success once they have been applied.
 */
package com.jetbrains.toolbox.additionalInstallStep

import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler

import okio.FileSystem

class PreUninstallHandler(
  adjusters: List<InstallStepAdjuster>,
  private val processLauncher: ProcessLauncher,
  private val fileSystem: FileSystem
) : ToolUninstallHandler {

  private val adjusters = adjusters

  override suspend fun onUninstall(toolInstance: ToolInstance): UninstallResult {
    val preUninstallSteps = toolInstance.tool.preUninstall.steps
    // An empty step list means there is nothing to run, so the handler reports NotSupported
    // instead of Success.
    if (preUninstallSteps.isEmpty()) {
      return UninstallResult.NotSupported
    }

    applyAdditionalInstallSteps(
      adjusters,
      preUninstallSteps,
      toolInstance,
      processLauncher,
      fileSystem
    )
    // Reached only if applying the steps did not throw; an exception from that call propagates
    // instead of becoming a result.
    return UninstallResult.Success
  }

}
