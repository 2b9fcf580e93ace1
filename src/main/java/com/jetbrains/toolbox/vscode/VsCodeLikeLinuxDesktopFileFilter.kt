package com.jetbrains.toolbox.vscode

import com.jetbrains.toolbox.tools.provider.linux.LinuxDesktopFileFilter
import com.jetbrains.toolbox.vscode.paths.InstallationInfoProvider

/**
 * Keeps the .desktop files of the VS Code-like editors: those whose StartupWMClass starts with one
 * of the providers' window class prefixes (case-insensitive). A file without the key never matches.
 */
class VsCodeLikeLinuxDesktopFileFilter(
  private val installationInfoProviders: List<InstallationInfoProvider>,
) : LinuxDesktopFileFilter {
  override fun predicate(parsedFile: Map<String, String>): Boolean {
    val wmClass = parsedFile["StartupWMClass"] ?: return false
    return installationInfoProviders.any { wmClass.startsWith(it.startupWmClassPrefix, ignoreCase = true) }
  }
}
