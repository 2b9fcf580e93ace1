package com.jetbrains.toolbox.shell.generator

import com.jetbrains.toolbox.shell.model.ToolInfo

/**
 * Writes the text of the launcher script that starts [ToolInfo]'s tool from a shell.
 */
interface ShellLauncherGenerator {
  fun generateShellScript(tool: ToolInfo): String
}
