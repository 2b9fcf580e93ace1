/*
 * Adds okio FileSystem helpers: permission checks and setters that go through java.nio Files or
 * java.io.File, plus recursive size, deletion, canonicalization and executable lookup. Each
 * permission helper first asserts it is off the main thread, then rejects any file system that
 * does not unwrap to FileSystem.SYSTEM, before touching the disk. The size helpers count
 * unreadable metadata or missing sizes as zero instead of failing.
 */
package com.jetbrains.toolbox.common.io

import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.common.platform.OS

import java.io.File
import java.nio.file.Files

import okio.FileSystem
import okio.ForwardingFileSystem
import okio.Path
import okio.Path.Companion.toPath

import org.tinylog.kotlin.Logger

val Long.bytes: FileSize get() = FileSize(this)

val Int.bytes: FileSize get() = FileSize(this.toLong())

/**
 * Unwraps forwarding layers recursively, so a ForwardingFileSystem wrapped around SYSTEM still
 * counts as the system one.
 */
fun FileSystem.isSystem(): Boolean = when (this) {
  FileSystem.SYSTEM -> true
  is ForwardingFileSystem -> delegate.isSystem()
  else -> false
}

fun FileSystem.isWritable(file: Path): Boolean {
  assertNotMainThread()
  requireSystemFS("isWritable")
  return Files.isWritable(file.toNioPath())
}

fun FileSystem.isReadable(file: Path): Boolean {
  assertNotMainThread()
  requireSystemFS("isReadable")
  return Files.isReadable(file.toNioPath())
}

fun FileSystem.isExecutable(file: Path): Boolean {
  assertNotMainThread()
  requireSystemFS("isExecutable")
  return Files.isExecutable(file.toNioPath())
}

fun FileSystem.setReadable(file: Path, readable: Boolean, ownerOnly: Boolean) {
  assertNotMainThread()
  requireSystemFS("setReadable")
  file.toFile().setReadable(readable, ownerOnly)
}

fun FileSystem.setWritable(file: Path, writable: Boolean, ownerOnly: Boolean) {
  assertNotMainThread()
  requireSystemFS("setWritable")
  file.toFile().setWritable(writable, ownerOnly)
}

fun FileSystem.setExecutable(file: Path, executable: Boolean, ownerOnly: Boolean = true) {
  assertNotMainThread()
  requireSystemFS("setExecutable")
  file.toFile().setExecutable(executable, ownerOnly)
}

/**
 * Throws IllegalArgumentException naming the calling helper, since the nio and File calls act on
 * the real disk and would bypass any other FileSystem.
 */
private fun FileSystem.requireSystemFS(methodName: String) = require(isSystem()) { "$methodName(..) extension supports only FileSystem.SYSTEM" }

/**
 * Returns the directory itself when its name ends in ".app"; otherwise returns the single child
 * ".app" directory, or null when there is none, more than one, or the directory cannot be listed.
 */
fun FileSystem.getMacAppUnderDirectory(directory: Path): Path? {
  if (directory.name.endsWith(".app")) return directory
  return listOrNull(directory)?.singleOrNull { it.name.endsWith(".app") && metadata(it).isDirectory }
}

fun FileSystem.calculateSizeRecursively(path: Path): FileSize {
  val metadata = metadataOrNull(path)
  if (metadata == null) {
    Logger.debug { "Failed to get metadata for $path, assuming zero size" }
    return 0.bytes
  }

  if (!metadata.isDirectory && !metadata.isRegularFile) {
    Logger.debug { "$path is neither a directory nor a regular file, assuming zero size" }
    return 0.bytes
  }

  val ownSize = metadata.size?.bytes ?: run {
    Logger.debug { "Failed to get size for $path, assuming zero size" }
    0.bytes
  }

  // listOrNull gives null for a regular file, so a file adds only its own size, while a directory
  // adds its own reported size plus every child's.
  val childrenSizes = listOrNull(path)?.map { calculateSizeRecursively(it) } ?: listOf()

  return ownSize + childrenSizes.sum()
}

fun FileSystem.deleteRecursivelyReporting(path: Path, onFreed: (FileSize) -> Unit) {
  val metadata = metadataOrNull(path)
  if (metadata == null) {
    Logger.debug { "Not deleting $path: it is already gone, or its metadata cannot be read" }
    return
  }

  if (metadata.isDirectory) {
    listOrNull(path)?.forEach { deleteRecursivelyReporting(it, onFreed) }
  }

  // The size is read before delete because the metadata is gone afterwards; directories report
  // zero, so onFreed receives only file sizes, children before their parent.
  val freed = if (metadata.isRegularFile) metadata.size?.bytes ?: 0.bytes else 0.bytes
  delete(path)

  onFreed(freed)
}

fun Iterable<FileSize>.sum(): FileSize = fold(0.bytes) { acc, next -> acc + next }

fun FileSize?.orZero(): FileSize = this ?: FileSize.ZERO

fun FileSystem.canonicalizeOrNull(path: Path): Path? = try {
  if (!exists(path)) null else canonicalize(path)
} catch (e: Exception) {
  Logger.error(e, "Failed to canonicalize $path")
  null
}

/**
 * A path that exists as given wins; otherwise each PATH entry is tried in order, on Windows with
 * each suffix first, e.g. with PATHEXT unset "git" tries git.com, git.exe, git.bat, git.cmd, then
 * git.
 */
fun FileSystem.findExecutable(executable: String): Path? {
  executable.toPath().let {
    if (exists(it)) return it
  }

  val pathEnv = System.getenv("PATH") ?: return null
  val paths = pathEnv.split(File.pathSeparator).map { it.toPath() }

  for (path in paths) {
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

/**
 * Unlike calculateSizeRecursively, this adds no size for directory entries themselves, and list
 * throws if dir is missing or unreadable.
 */
fun FileSystem.calculateDirSizeBytes(dir: Path): Long {
  val files = list(dir)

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
