package com.jetbrains.toolbox.air

import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.Path

/**
 * Where an installed Air keeps its files.
 */
interface AirDirectoriesPathResolver {
  /** The logs folder of [toolInstance], or null when it is not an Air installation. */
  fun resolveLogsDirectoryPath(toolInstance: ToolInstance): Path?
}
