@file:JvmName("InstalledReSharperToolsProviderImplKt")

package com.jetbrains.toolbox.resharper

import com.jetbrains.toolbox.feed.ReSharperData
import com.jetbrains.toolbox.resharper.model.ReSharperTool
import com.jetbrains.toolbox.resharper.model.ReSharperToolExtension
import com.jetbrains.toolbox.tools.model.InstalledTool
import okio.Path

fun createReSharperTool(
  reSharperToolExtension: ReSharperToolExtension,
  installedTool: InstalledTool,
  installerDirectory: Path
): ReSharperTool<ReSharperToolExtension> {
  return ReSharperTool(
    applicationType = installedTool.toolId,
    build = installedTool.buildNumber,
    installerDirectory = installerDirectory,
    installerArgs = ReSharperData(
      firstInstallArgs = reSharperToolExtension.firstInstallArgs,
      subsequentInstallArgs = reSharperToolExtension.subsequentInstallArgs,
      uninstallArgs = reSharperToolExtension.uninstallArgs,
      wizardArgs = reSharperToolExtension.wizardArgs
    ),
    extension = reSharperToolExtension
  )
}
