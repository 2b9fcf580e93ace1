package com.jetbrains.toolbox.shell.creator

import com.jetbrains.toolbox.shell.model.ToolInfo
import okio.Path

/**
 * Creates (or replaces) the launcher script [file] that starts [ToolInfo]'s tool.
 */
interface ShellLauncherCreator {
  fun createLauncher(tool: ToolInfo, file: Path)
}
