/*
 * Adds okio FileSystem helpers: a writability check for the system file system only, a fresh
 * randomly named temp directory, executable lookup by direct path then PATH directories, and a
 * recursive directory byte total.
 */
package com.jetbrains.toolbox.common.io

import com.jetbrains.toolbox.common.platform.OS
import java.io.File
import java.nio.file.Files
import kotlin.random.Random
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

fun FileSystem.isWritable(file: Path): Boolean {
  // Other file systems are rejected with IllegalArgumentException because the check goes through
  // java.nio.
  require(this == FileSystem.SYSTEM) { "isWritable(..) extension supports only FileSystem.SYSTEM" }
  return Files.isWritable(file.toNioPath())
}

fun FileSystem.createTempDirectory(prefix: String): Path {
  var candidate: Path
  do {
    // Retries random suffixes until no existing entry has that name.
    candidate = FileSystem.SYSTEM_TEMPORARY_DIRECTORY / "$prefix-${Random.nextLong()}"
  } while (exists(candidate))

  createDirectory(candidate)
  return candidate
}

fun FileSystem.findExecutable(executable: String): Path? {
  executable.toPath().let {
    // A path that exists as given, relative or absolute, is returned before PATH is searched.
    if (exists(it)) return it
  }

  val pathEnv = System.getenv("PATH") ?: return null
  val paths = pathEnv.split(File.pathSeparator).map { it.toPath() }

  for (path in paths) {
    // On Windows each directory tries every extension before the bare name, so "git" finds git.exe
    // first.
    if (OS.isWindows) {
      val extensions = System.getenv("PATHEXT")
        ?.split(File.pathSeparator)
        ?: listOf(".com", ".exe", ".bat", ".cmd")

      for (ext in extensions) {
        val full = path / "$executable$ext"
        if (exists(full)) return full
      }
    }

    val full = path / executable
    if (exists(full)) return full
  }

  return null
}

fun FileSystem.calculateDirSizeBytes(dir: Path): Long {
  val files = list(dir)

  // Subdirectories recurse, and unreadable metadata or size counts as zero.
  return files.fold(0L) { acc, file ->
    acc + when (val metadata = metadataOrNull(file)) {
      null -> {
        Logger.debug("Failed to get metadata for $file, assuming zero size")
        0L
      }

      else -> when {
        metadata.isDirectory -> calculateDirSizeBytes(dir = file)
        metadata.size == null -> {
          Logger.debug { "Failed to get size for $file, assuming zero size" }
          0L
        }

        else -> metadata.size!!
      }
    }
  }
}
