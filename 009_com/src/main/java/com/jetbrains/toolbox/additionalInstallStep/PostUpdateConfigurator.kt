/*
 * Runs every post-install step of a tool after an update, including the plugin-update step that
 * the install configurator drops. It does this through applyAdditionalInstallSteps with the
 * adjusters, launcher and file system.
 */
package com.jetbrains.toolbox.additionalInstallStep

import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolUpdateConfigurator

import name.kropp.kotlinx.gettext.I18n

import okio.FileSystem

class PostUpdateConfigurator(
  adjusters: List<InstallStepAdjuster>,
  private val processLauncher: ProcessLauncher,
  private val fileSystem: FileSystem
) : ToolUpdateConfigurator {

  private val adjusters = adjusters

  override suspend fun configure(toolInstance: ToolInstance): ToolInstance {
    applyAdditionalInstallSteps(
      adjusters,
      toolInstance.tool.postInstall.steps,
      toolInstance,
      processLauncher,
      fileSystem
    )
    // The input instance is returned as is, so the configurator itself builds no new instance.
    return toolInstance
  }

  override fun displayName(i18n: I18n): String {
    return i18n.tr("Applying additional post-install steps…")
  }

}
