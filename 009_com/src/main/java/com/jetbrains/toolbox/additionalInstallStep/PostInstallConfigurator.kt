/*
 * Runs a tool's post-install steps after a fresh install by handing them, with the adjusters,
 * process launcher and file system, to applyAdditionalInstallSteps. It then returns the same tool
 * instance it received.
 */
package com.jetbrains.toolbox.additionalInstallStep

import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.model.ToolInstallConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstance

import name.kropp.kotlinx.gettext.I18n

import okio.FileSystem

class PostInstallConfigurator(
  adjusters: List<InstallStepAdjuster>,
  private val processLauncher: ProcessLauncher,
  private val fileSystem: FileSystem
) : ToolInstallConfigurator {

  private val adjusters = adjusters

  /**
   * Only steps whose id equals the plugin-update id are dropped, so every other listed step is
   * still passed on.
   */
  override suspend fun configure(toolInstance: ToolInstance): ToolInstance {

    // The plugin update step is not run on a fresh install
    applyAdditionalInstallSteps(
      adjusters,
      toolInstance.tool.postInstall.steps.filterNot { it.id == "intellij.plugins.update" },
      toolInstance,
      processLauncher,
      fileSystem
    )

    return toolInstance
  }

  override fun displayName(i18n: I18n): String {
    return i18n.tr("Applying additional post-install steps…")
  }

}
