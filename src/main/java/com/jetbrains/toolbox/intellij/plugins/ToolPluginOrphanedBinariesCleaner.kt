package com.jetbrains.toolbox.intellij.plugins

/**
 * Deletes the files of a downloaded plugin once its download result is no longer reachable.
 */
interface ToolPluginOrphanedBinariesCleaner {
  fun register(success: PluginDownloadResult.Success)
}
