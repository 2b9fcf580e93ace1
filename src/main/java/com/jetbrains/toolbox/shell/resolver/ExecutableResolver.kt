package com.jetbrains.toolbox.shell.resolver

import com.jetbrains.toolbox.shell.model.ToolInfo
import okio.Path

/**
 * Finds the executable a launcher script starts for [ToolInfo]'s tool.
 */
interface ExecutableResolver {
  fun resolveExecutablePath(tool: ToolInfo): Path
}
