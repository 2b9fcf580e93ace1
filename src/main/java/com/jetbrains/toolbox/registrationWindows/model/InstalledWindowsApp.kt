package com.jetbrains.toolbox.registrationWindows.model

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import okio.Path

/**
 * @param id Identifier of the installed application.
 *
 * @param managedByToolbox Build number set when the application is considered to be managed by Toolbox,
 *                         otherwise `null`.
 */
data class InstalledWindowsApp(
  val id: String,
  val managedByToolbox: BuildNumber?,
  val installationDirectory: Path,
  val uninstallString: String?
)
