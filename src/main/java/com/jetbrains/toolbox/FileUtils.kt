package com.jetbrains.toolbox

import java.nio.file.Path
import okio.FileSystem
import okio.Path.Companion.toOkioPath

/**
 * File helpers that work in the application's own temporary directory.
 */
interface FileUtils {
  /** Creates and returns a new, empty directory named after [prefix] in the temporary directory. */
  fun createTempDirectory(prefix: String): Path

  /** The same, created on [fileSystem] and given as its path. */
  fun createTempDirectory(prefix: String, fileSystem: FileSystem): okio.Path =
    getTempDirectory(prefix).toOkioPath().also { fileSystem.createDirectories(it) }

  /** Returns a path named after [prefix] in the temporary directory that does not exist yet. */
  fun getTempDirectory(prefix: String): Path

  /** Deletes [path] and everything below it in the background; failures are only logged. */
  fun asyncDelete(path: Path)

  /** Deletes the empty directories below [directory], and [directory] itself when it ends up empty. */
  fun removeEmptyDirectories(directory: Path)

  /**
   * The usable space in bytes on the file store of [path] (or of its nearest existing parent).
   * When it cannot be determined this throws with [failOnError], and otherwise gives [Long.MAX_VALUE].
   */
  fun getFreeSpace(path: Path, failOnError: Boolean = false): Long
}
