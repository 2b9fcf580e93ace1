/*
 * Copies and moves file trees with layered fallbacks. For java.io.File, a top-down walk copies
 * each file with Files.copy and falls back to Kotlin's copyRecursively with overwriting on any
 * failure. moveFile tries rename, then MoveFileEx on Windows, then copy-and-delete. The okio
 * functions recurse through copyOrMoveRecursively, which copies each file by Files.copy, by the
 * file system's own copy or by a buffered stream, and retries a failing entry with overwriting
 * forced on. safeAtomicMove tries an atomic move and drops to that recursive move on IOException.
 */
package com.jetbrains.toolbox.common.io

import com.jetbrains.toolbox.common.platform.OS
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.Kernel32Util
import com.sun.jna.platform.win32.WinDef

import java.io.File
import java.io.IOException
import java.nio.file.CopyOption
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardCopyOption

import okio.FileSystem
import okio.Path
import okio.buffer

import org.tinylog.kotlin.Logger

fun copyRecursively(sourcePath: File, targetPath: File, syncTimestamp: Boolean = false) {
  try {
    if (sourcePath.isDirectory && !targetPath.exists()) {
      targetPath.mkdirs()
    }

    sourcePath.walkTopDown().forEach { src ->
      val dst = targetPath.div(src.toRelativeString(sourcePath))
      when {
        !src.isDirectory -> {
          // Without REPLACE_EXISTING, an existing target file makes this throw, which sends the
          // whole copy into the overwriting fallback.
          Files.copy(
            src.toPath(),
            dst.toPath(),
            StandardCopyOption.COPY_ATTRIBUTES,
            LinkOption.NOFOLLOW_LINKS
          )
        }
        else -> {
          dst.mkdirs()
        }
      }
    }
    if (syncTimestamp) {
      syncTimestamp(sourcePath, targetPath)
    }
  } catch (t: Throwable) {
    Logger.error(t, "Failed to copy $sourcePath to $targetPath: ${t.message}. Retrying")
    // Fall back to the standard library copy
    sourcePath.copyRecursively(targetPath, overwrite = true)
  }
}

private fun FileSystem.copyOrMoveRecursively(
  source: Path,
  destination: Path,
  delete: Boolean,
  destinationFileSystem: FileSystem,
  retries: Int,
  overwriteExisting: Boolean = false) {
  try {
    // Children are handled before the delete below, so when moving, a directory is already emptied
    // by the time it is deleted.
    if (metadata(source).isDirectory) {
      destinationFileSystem.createDirectories(destination)
      list(source).forEach {
        copyOrMoveRecursively(it, destination.resolve(it.relativeTo(source)), delete, destinationFileSystem, retries, overwriteExisting)
      }
    } else {
      destination.parent?.let { destinationFileSystem.createDirectories(it) }
      // Only when both sides are the local disk can java.nio copy with attributes. An existing
      // file is replaced only when overwriteExisting is set.
      if (this == FileSystem.SYSTEM && destinationFileSystem == FileSystem.SYSTEM) {
        val options = listOfNotNull<CopyOption>(StandardCopyOption.COPY_ATTRIBUTES, LinkOption.NOFOLLOW_LINKS, StandardCopyOption.REPLACE_EXISTING.takeIf { overwriteExisting })
        Files.copy(source.toNioPath(), destination.toNioPath(), *options.toTypedArray())
      } else if (this == destinationFileSystem) {
        copy(source, destination)
      } else {
        source(source).buffer().use { src ->
          destinationFileSystem.sink(destination).buffer().use { dst ->
            dst.writeAll(src)
          }
        }
      }
    }
    if (delete) {
      delete(source)
    }
  } catch (e: Exception) {
    if (retries > 0) {
      Logger.debug(e, "Failed to copy $source to $destination: ${e.message}. Retrying")
      // The retry redoes this whole entry with overwriting on, so files written by the failed
      // attempt are replaced. With 3 retries an entry gets at most four attempts.
      copyOrMoveRecursively(source, destination, delete, destinationFileSystem, retries - 1, true)
    } else throw e
  }
}

fun FileSystem.copyRecursively(sourcePath: Path, targetPath: Path, targetFileSystem: FileSystem = this) {
  // A copy never overwrites on its first attempt; only the retries do.
  copyOrMoveRecursively(sourcePath, targetPath, false, targetFileSystem, 3)
}

fun FileSystem.moveRecursively(sourcePath: Path, targetPath: Path, targetFileSystem: FileSystem = this, overwriteExisting: Boolean = false) =
  copyOrMoveRecursively(sourcePath, targetPath, true, targetFileSystem, 3, overwriteExisting)

/**
 * With [overwriteExisting], the copy-and-delete fallback replaces files already at the target (a
 * resumed installation moves over what an interrupted one left).
 */
fun FileSystem.safeAtomicMove(sourcePath: Path, targetPath: Path, overwriteExisting: Boolean = false) {
  try {
    Logger.info("Moving $sourcePath -> $targetPath atomically")
    // A missing parent (the first tool in a new install location) would fail the move and fall back to a copy.
    targetPath.parent?.let { createDirectories(it) }
    atomicMove(sourcePath, targetPath)
    Logger.info("Moved $sourcePath -> $targetPath atomically")
  }
  catch (e: IOException) {
    Logger.info("Atomic move from $sourcePath to $targetPath failed with message <${e.message}>, proceeding with copy-and-delete")
    moveRecursively(sourcePath, targetPath, overwriteExisting = overwriteExisting)
    Logger.info("Copied $sourcePath to $targetPath, deleting $sourcePath")
  }
}

/**
 * This sets the time of the given top-level entry only, not of the files inside it.
 */
private fun syncTimestamp(fromFile: File, toFile: File) {
  val timeStamp = fromFile.lastModified()
  if (timeStamp >= 0) {
    toFile.setLastModified(timeStamp)
  }
}

fun moveFile(sourcePath: File, targetPath: File, copyAsLastAttempt: Boolean = true) {
  // renameTo reports failure by returning false, so each fallback runs only after the step before
  // it has not moved the file.
  val result = sourcePath.renameTo(targetPath)
  if (result) {
    return
  }
  if (OS.isWindows) {
    // 1 = MOVEFILE_REPLACE_EXISTING
    val moved = Kernel32.INSTANCE.MoveFileEx(sourcePath.canonicalPath, targetPath.canonicalPath, WinDef.DWORD(1L))
    if (moved) {
      return
    } else {
      Logger.error("Failed to MoveFileEx $sourcePath to $targetPath: ${Kernel32Util.getLastErrorMessage()}")
    }
  }

  if (copyAsLastAttempt) {
    try {
      // The timestamp flag keeps the source's modification time on the top entry. A failure in the
      // copy or the delete is wrapped with the rename message.
      copyRecursively(sourcePath, targetPath, true)
      sourcePath.deleteRecursively()
    } catch (t: Throwable) {
      throw Exception("Failed to rename $sourcePath to $targetPath: ${t.message}", t)
    }
  } else {
    throw Exception("Failed to rename $sourcePath to $targetPath")
  }

}
