package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.tools.UninstallResult
import okio.Path

/**
 * Handles the uninstallation of "external" Tools
 */
interface ExternalUninstaller {
  /**
   * Can this uninstaller uninstall the provided tool?
   */
  fun supports(tool: InstalledTool): Boolean

  /**
   *  Uninstall [path] and return the result.
   */
  suspend fun uninstall(path: Path): UninstallResult

  /**
   * Defaults to Success for any directory unless an implementation overrides it.
   */
  suspend fun canUninstall(installationDirectory: Path): UninstallResult {
    return UninstallResult.Success
  }
}
