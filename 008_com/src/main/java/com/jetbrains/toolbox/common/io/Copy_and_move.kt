/*
 * Copies and moves directory trees with java.io.File and okio, falling back to slower methods when
 * a faster one fails. The okio helpers share copyOrMoveRecursively. It creates target directories,
 * then copies each file with NIO, okio copy or a byte stream, depending on the two file systems.
 * It retries a failing path up to three times. moveFile tries a rename, then MoveFileEx on
 * Windows, then copy-and-delete. safeAtomicMove tries an atomic move before copy-and-delete.
 */
package com.jetbrains.toolbox.common.io

import com.jetbrains.toolbox.common.platform.OS
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.Kernel32Util
import com.sun.jna.platform.win32.WinDef
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardCopyOption
import kotlin.io.copyRecursively as kotlinCopyRecursively
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger

fun File.copyRecursively(targetPath: File, syncTimestamp: Boolean = false) {
  try {
    if (isDirectory && !targetPath.exists()) {
      targetPath.mkdirs()
    }

    // walkTopDown visits a parent before its children, so each directory exists before its files
    // are copied into it. Files.copy throws if a target file already exists, which sends control
    // to the fallback.
    walkTopDown().forEach { file ->
      val newFile = targetPath / file.toRelativeString(this)
      if (file.isDirectory) {
        newFile.mkdirs()
      }
      else {
        Files.copy(
          file.toPath(),
          newFile.toPath(),
          StandardCopyOption.COPY_ATTRIBUTES,
          LinkOption.NOFOLLOW_LINKS
        )
      }
    }
    if (syncTimestamp) syncTimestamp(this, targetPath)
  }
  catch (t: Throwable) {
    // The fallback overwrites existing targets and never applies syncTimestamp.
    Logger.error(t, "Failed to copy $this to $targetPath: ${t.message}. Retrying")
    // Fallback to Kotlin's copyRecursively
    this.kotlinCopyRecursively(targetPath, overwrite = true)
  }
}

private fun FileSystem.copyOrMoveRecursively(
  sourcePath: Path,
  targetPath: Path,
  deleteSource: Boolean,
  targetFileSystem: FileSystem,
  retries: Int
) {
  try {
    // Deletion runs after a directory's children have been handled, so a move removes the tree
    // bottom-up.
    if (metadata(sourcePath).isDirectory) {
      targetFileSystem.createDirectories(targetPath)

      list(sourcePath)
        .forEach { source ->
          copyOrMoveRecursively(
            source,
            targetPath.resolve(source.relativeTo(sourcePath)),
            deleteSource,
            targetFileSystem,
            retries
          )
        }
    }
    else {
      targetPath.parent?.let {
        targetFileSystem.createDirectories(it)
      }
      when {
        // When both sides are the local disk, NIO copies with attributes. When both sides are the
        // same other file system, its own copy is used. Otherwise bytes are streamed from source
        // to sink.
        this == FileSystem.SYSTEM &&
            targetFileSystem == FileSystem.SYSTEM -> Files.copy(
          sourcePath.toNioPath(),
          targetPath.toNioPath(),
          StandardCopyOption.COPY_ATTRIBUTES,
          LinkOption.NOFOLLOW_LINKS
        )

        this == targetFileSystem -> copy(sourcePath, targetPath)
        else -> {
          source(sourcePath).buffer().use { source ->
            targetFileSystem.sink(targetPath).buffer().use { sink ->
              sink.writeAll(source)
            }
          }
        }
      }
    }
    if (deleteSource) delete(sourcePath)
  }
  catch (e: Exception) {
    // A retry restarts this whole subtree with one fewer attempt, and its children start from that
    // reduced count.
    if (retries > 0) {
      Logger.debug(e, "Failed to copy $sourcePath to $targetPath: ${e.message}. Retrying")
      copyOrMoveRecursively(sourcePath, targetPath, deleteSource, targetFileSystem, retries - 1)
    }
    else {
      throw e
    }
  }
}

fun FileSystem.copyRecursively(sourcePath: Path, targetPath: Path, targetFileSystem: FileSystem = this) =
  copyOrMoveRecursively(sourcePath, targetPath, false, targetFileSystem, 3)

fun FileSystem.moveRecursively(sourcePath: Path, targetPath: Path, targetFileSystem: FileSystem = this) =
  copyOrMoveRecursively(sourcePath, targetPath, true, targetFileSystem, 3)

fun FileSystem.safeAtomicMove(sourcePath: Path, targetPath: Path) {
  try {
    Logger.info("Moving $sourcePath -> $targetPath atomically")
    atomicMove(sourcePath, targetPath)
    Logger.info("Moved $sourcePath -> $targetPath atomically")
  }
  catch (e: IOException) {
    Logger.info("Atomic move from $sourcePath to $targetPath failed with message <${e.message}>, proceeding with copy-and-delete")
    // moveRecursively copies and deletes entries one by one, so this path is not atomic.
    moveRecursively(sourcePath, targetPath)
    Logger.info("Copied $sourcePath to $targetPath, deleting $sourcePath")
  }
}


/**
 * Only the top-level modification time is carried over to the target.
 */
private fun syncTimestamp(fromFile: File, toFile: File) {
  val timeStamp = fromFile.lastModified()

  if (timeStamp >= 0) {
    toFile.setLastModified(timeStamp)
  }
}

fun moveFile(sourcePath: File, targetPath: File, copyAsLastAttempt: Boolean = true) {
  if (sourcePath.renameTo(targetPath))
    return
  if (OS.isWindows()) {
    if (Kernel32.INSTANCE.MoveFileEx(
        sourcePath.canonicalPath,
        targetPath.canonicalPath,
        // MOVEFILE_REPLACE_EXISTING
        WinDef.DWORD(1L)
      )
    ) return
    Logger.error("Failed to MoveFileEx $sourcePath to $targetPath: ${Kernel32Util.getLastErrorMessage()}")
  }
  // With copyAsLastAttempt set to false, the caller gets an exception instead of a
  // copy-and-delete.
  if (!copyAsLastAttempt) throw Exception("Failed to rename $sourcePath to $targetPath")
  try {

    // A failure while copying or deleting is rethrown with the rename message and the original
    // cause.
    sourcePath.copyRecursively(targetPath, true)
    sourcePath.deleteRecursively()
  }
  catch (t: Throwable) {
    throw Exception("Failed to rename $sourcePath to $targetPath: ${t.message}", t)
  }
}
