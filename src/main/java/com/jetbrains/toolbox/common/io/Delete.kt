/*
 * Deletes a file or tree, falling back to deleting entry by entry when okio's deleteRecursively
 * throws. Returns false when the path itself remains.
 */
package com.jetbrains.toolbox.common.io

import java.io.IOException

import okio.FileSystem
import okio.Path

import org.tinylog.kotlin.Logger

/**
 * Returns if a path was successfully deleted.
 */
fun FileSystem.forceDeleteRecursively(path: Path): Boolean {
  try {
    deleteRecursively(path)
  } catch (e: IOException) {
    Logger.trace("Failed to delete $path by deleteRecursively")
    // A path that is already gone counts as deleted.
    val rootMetadata = metadataOrNull(path) ?: return true

    val childrenDeleted =
      if (!rootMetadata.isDirectory) {
        true
      } else {
        // The child call comes before &&, so every child is still tried after one fails.
        list(path).fold(true) { acc, p -> forceDeleteRecursively(p) && acc }
      }

    try {
      delete(path)
    } catch (e: IOException) {
      if (childrenDeleted) {
        Logger.debug("Failed to delete '$path': ${e.message}")
      }
      return false
    }
  }

  return true
}
