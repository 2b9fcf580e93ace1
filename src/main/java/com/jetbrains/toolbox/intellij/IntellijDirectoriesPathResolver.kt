package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.tools.model.IDEDirectories
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.Path

/**
 * Where an installed IntelliJ-based tool keeps its directories: set in its .vmoptions file, or the
 * tool's defaults.
 */
interface IntellijDirectoriesPathResolver {
  suspend fun resolveConfigurationDirectoryPath(toolInstance: ToolInstance): Path?

  suspend fun resolveSystemDirectoryPath(toolInstance: ToolInstance): Path?

  suspend fun resolvePluginsDirectoryPath(toolInstance: ToolInstance): Path?

  suspend fun resolveLogsDirectoryPath(toolInstance: ToolInstance): Path?

  /**
   * All four directories, null when they can't all be told.
   */
  suspend fun resolveDirectoryPaths(toolInstance: ToolInstance): IDEDirectories?
}
