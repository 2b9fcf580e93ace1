/*
 * Copies or moves a file tree within one okio file system or between two. Both public recursive
 * entry points run the private worker with three retries. safeAtomicMove falls back to
 * moveRecursively when atomicMove throws an IOException. The worker recreates each directory and
 * then recurses into its children. Each file is copied through NIO, through the file system's own
 * copy, or as a byte stream, depending on the two file systems. When moving, an entry is deleted
 * right after it is copied, so a directory is emptied before it is deleted.
 */
package com.jetbrains.toolbox.common.io

import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardCopyOption

import okio.FileSystem
import okio.Path
import okio.buffer

import org.tinylog.kotlin.Logger

private fun copyOrMoveRecursively(
  sourceFileSystem: FileSystem,
  sourcePath: Path,
  targetPath: Path,
  deleteSource: Boolean,
  targetFileSystem: FileSystem,
  retries: Int,
) {
  try {
    if (sourceFileSystem.metadata(sourcePath).isDirectory) {
      targetFileSystem.createDirectories(targetPath)
      for (it in sourceFileSystem.list(sourcePath)) {
        // Each child keeps its name relative to the source: /a/b.txt, under source /a and target
        // /t, lands at /t/b.txt.
        copyOrMoveRecursively(
          sourceFileSystem,
          it,
          targetPath.resolve(it.relativeTo(sourcePath)),
          deleteSource,
          targetFileSystem,
          retries,
        )
      }
    } else {
      targetPath.parent?.let { targetFileSystem.createDirectories(it) }
      if (isSystem(sourceFileSystem) && isSystem(targetFileSystem)) {
        val nioSource = sourcePath.toNioPath()
        val nioTarget = targetPath.toNioPath()
        // An existing target file is replaced, so a retried subtree can be copied again.
        Files.copy(
          nioSource,
          nioTarget,
          StandardCopyOption.REPLACE_EXISTING,
          StandardCopyOption.COPY_ATTRIBUTES,
          LinkOption.NOFOLLOW_LINKS,
        )
      } else if (sourceFileSystem == targetFileSystem) {
        sourceFileSystem.copy(sourcePath, targetPath)
      } else {
        sourceFileSystem.source(sourcePath).buffer().use { source ->
          targetFileSystem.sink(targetPath).buffer().use { sink -> sink.writeAll(source) }
        }
      }
    }

    // A directory reaches this point only after all its children were moved and deleted, so it is
    // empty by then.
    if (deleteSource) {
      sourceFileSystem.delete(sourcePath)
    }
  } catch (e: Exception) {
    // Starting from 3, one call makes up to 4 attempts. Children get the same count, so a failure
    // deeper down retries there before it surfaces here.
    if (retries <= 0) throw e
    Logger.debug(e, "Failed to copy $sourcePath to $targetPath: ${e.message}. Retrying")

    // This restarts the whole subtree. When moving, entries already moved are gone from the source
    // and are not listed again.
    copyOrMoveRecursively(
      sourceFileSystem,
      sourcePath,
      targetPath,
      deleteSource,
      targetFileSystem,
      retries - 1,
    )
  }
}

/**
 * Copies a file or directory recursively
 */
fun FileSystem.copyRecursively(
  sourcePath: Path,
  targetPath: Path,
  targetFileSystem: FileSystem = this,
) {
  copyOrMoveRecursively(this, sourcePath, targetPath, false, targetFileSystem, 3)
}

/**
 * Moves a file or directory recursively
 */
fun FileSystem.moveRecursively(
  sourcePath: Path,
  targetPath: Path,
  targetFileSystem: FileSystem = this,
) {
  copyOrMoveRecursively(this, sourcePath, targetPath, true, targetFileSystem, 3)
}

/**
 * Moves a file or directory recursively in an atomic fashion.
 * If atomic move fails, copies the file or directory recursively and deletes it from the source directory.
 */
fun FileSystem.safeAtomicMove(sourcePath: Path, targetPath: Path) {
  try {
    Logger.info("Moving $sourcePath -> $targetPath atomically")
    atomicMove(sourcePath, targetPath)
    Logger.info("Moved $sourcePath -> $targetPath atomically")
  } catch (e: IOException) {
    Logger.info(
      "Atomic move from $sourcePath to $targetPath failed with message <${e.message}>, proceeding with copy-and-delete"
    )
    moveRecursively(sourcePath, targetPath)
    Logger.info("Copied $sourcePath to $targetPath, deleting $sourcePath")
  }
}
