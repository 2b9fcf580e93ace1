/*
 * Walks a file tree and adds each visited file's size and count to atomic counters supplied by the
 * caller, setting the shared flag if a file cannot be visited, so the caller reads totals after
 * the walk.
 */
package com.jetbrains.toolbox.util

import org.tinylog.kotlin.Logger
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

internal class DirectorySizeVisitor(
  private val size: AtomicLong,
  private val files: AtomicInteger,
  private val failed: AtomicBoolean
) : SimpleFileVisitor<Path>() {
  override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
    size.addAndGet(attrs.size())
    files.incrementAndGet()
    return FileVisitResult.CONTINUE
  }

  override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult {
    Logger.warn(exc, "Failed to visit $file: ${exc.message}")
    failed.set(true)
    // Ends the whole walk at the first failure, so size and files hold only partial totals; failed
    // marks them as incomplete.
    return FileVisitResult.TERMINATE
  }
}
