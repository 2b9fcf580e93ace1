package com.jetbrains.toolbox.diskUsage

import okio.Path

/**
 * Provides the location of leftover IDE installation directories.
 */
interface LeftoverIDEDirectoryProvider {
  /**
   * Returns a map ([LeftoverTool] to paths) of leftover IDE installation directories.
   *
   * @return Map of [LeftoverTool] to version paths.
   */
  suspend fun getLeftoverIDEDirectoryPaths(): Map<LeftoverTool, Set<Path>>
}
