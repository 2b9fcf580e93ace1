package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.tools.UninstallResult

/**
 * Undoes what one feature set up for a tool (OS registration, file associations, launchers, data
 * directories, ...) when the tool is uninstalled. A result other than success stops the uninstall.
 */
interface ToolUninstallHandler {
  suspend fun onUninstall(toolInstance: ToolInstance): UninstallResult
}
