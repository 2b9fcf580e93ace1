/*
 * Deletes a downloaded plugin's path recursively once its Success result becomes unreachable,
 * using java.lang.ref.Cleaner.
 */
package com.jetbrains.toolbox.intellij.plugins

import okio.FileSystem
import org.tinylog.kotlin.Logger
import java.lang.ref.Cleaner

internal class ToolPluginOrphanedBinariesCleanerImpl(private val fileSystem: FileSystem, private val cleaner: Cleaner) : ToolPluginOrphanedBinariesCleaner {

  override fun register(success: PluginDownloadResult.Success) {
    val path = success.path
    // The action captures only `path`, not `success`, because a reference to `success` would keep
    // it reachable and the cleanup would never run.
    cleaner.register(success) {
      Logger.debug("Cleaning up garbage collected download PluginDownloadResult.Success $path")

      try {
        if (path != null) {
          fileSystem.deleteRecursively(path)
          Logger.debug("Deleted dir under $path")
        }
      } catch (e: Exception) {
        // The action runs on the cleaner's thread, with no caller to receive errors, so they are
        // only logged.
        Logger.error(e, "Failed to clean up $path")
      }
    }
  }
}
