package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.Path

/**
 * Removes an installed tool from the machine, the way the current operating system needs it.
 */
interface ToolUninstaller {
  /**
   * Removes the tool's installation. With [backupTo], the installation is moved there instead of
   * being deleted, so it can be restored.
   */
  suspend fun uninstall(toolInstance: ToolInstance, backupTo: Path?): UninstallResult

  /**
   * Tells, without changing anything, whether [uninstall] could remove the tool now (for example
   * not while the tool is running).
   */
  suspend fun canUninstall(toolInstance: ToolInstance): UninstallResult
}
