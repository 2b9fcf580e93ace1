package com.jetbrains.toolbox.registrationWindows

import com.jetbrains.toolbox.registrationWindows.model.InstalledWindowsApp
import okio.Path

/**
 * Looks up the Windows "installed apps" (Uninstall registry) entry of a tool.
 */
interface WindowsInstalledAppScanner {
  /**
   * The entry whose installation directory is [installationDirectory], or null when none is
   * registered.
   */
  fun findApp(installationDirectory: Path): InstalledWindowsApp?
}
