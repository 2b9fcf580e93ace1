/*
 * Deletes a file or directory tree. It first tries the library's recursive delete. If that throws,
 * it falls back to a manual depth-first walk that keeps going past failures and reports whether
 * the top path itself was removed.
 */
package com.jetbrains.toolbox.common.io

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.trace
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import kotlin.io.path.deleteRecursively

@Suppress("FunctionName")
private val LOG = Logger.tag("IoUtils")

//this implementation is not transactional, so if it fails it may delete files but still return false
fun forceDeleteRecursively(path: Path): Boolean {
  try {
    path.deleteRecursively()
    return true
  } catch (e: IOException) {
    LOG.trace("Failed to delete $path by deleteRecursively")
  }

  // Attributes are read without following links, so a symbolic link to a directory is removed as a
  // link and not walked into; a path that no longer exists counts as deleted.
  val attributes = readAttributesOrNull(path, LinkOption.NOFOLLOW_LINKS) ?: return true
  val childrenDeleted = if (attributes.isDirectory) {
    // The recursive call comes before `&& acc`, so every child is still attempted after one fails.
    path.listOrNull().orEmpty().fold(initial = true) { acc, p -> forceDeleteRecursively(p) && acc }
  }
  else {
    true
  }
  try {
    Files.delete(path)
    return true
  } catch (e: IOException) {
    // Logs only when all children went, since a failed child has already logged its own cause.
    if (childrenDeleted) {
      LOG.debug("Failed to delete '$path': ${e.message}")
    }
    return false
  }
}
