/*
 * Implements the temporary-directory helpers on a root that is given as an Okio path and used as a
 * java.nio path. New names are random and not yet taken, deletions run as background coroutines,
 * and free space is read from the file store of the nearest existing ancestor.
 */
package com.jetbrains.toolbox

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okio.FileSystem
import okio.Path as OkioPath
import okio.Path.Companion.toOkioPath
import org.tinylog.kotlin.Logger

class FileUtilsImpl(
  tempDirectory: OkioPath,
  private val fileSystem: FileSystem = FileSystem.SYSTEM,
  private val deletions: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) : FileUtils {
  private val tempRoot: Path = tempDirectory.toNioPath()

  override fun createTempDirectory(prefix: String): Path =
    getTempDirectory(prefix).also { Files.createDirectories(it) }

  override fun getTempDirectory(prefix: String): Path {
    var candidate: Path
    do {
      // toULong keeps the random part non-negative, so -1 becomes 18446744073709551615; the loop
      // draws again while the name exists.
      candidate = tempRoot.resolve("$prefix-${Random.nextLong().toULong()}")
    } while (candidate.exists())
    return candidate
  }

  @OptIn(ExperimentalPathApi::class)
  override fun asyncDelete(path: Path) {
    // The scope has a SupervisorJob, so one failed deletion does not cancel the others; only
    // IOException is caught and logged.
    deletions.launch(Dispatchers.IO) {
      try {
        fileSystem.deleteRecursively(path.toOkioPath())
      } catch (e: IOException) {
        Logger.warn(e, "Failed to delete '$path'")
      }
    }
  }

  override fun removeEmptyDirectories(directory: Path) {
    if (!directory.isDirectory()) return
    // Subdirectories are handled first, so a directory that their removal leaves empty is listed
    // again below and removed too.
    directory.listDirectoryEntries().filter { it.isDirectory() }.forEach { removeEmptyDirectories(it) }
    if (directory.listDirectoryEntries().isEmpty()) {
      try {
        Files.delete(directory)
      } catch (e: IOException) {
        Logger.warn(e, "Failed to delete empty directory '$directory'")
      }
    }
  }

  override fun getFreeSpace(path: Path, failOnError: Boolean): Long {
    var existing: Path? = path.toAbsolutePath()
    // Walks up to the nearest existing ancestor; when none exists, the IOException below is
    // handled like a file store failure.
    while (existing != null && !existing.exists()) existing = existing.parent
    return try {
      Files.getFileStore(existing ?: throw IOException("No existing parent of '$path'")).usableSpace
    } catch (e: IOException) {
      if (failOnError) throw e
      Logger.warn(e, "Failed to get the free space of '$path'")
      Long.MAX_VALUE
    }
  }
}
