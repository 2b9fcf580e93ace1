// Stand-in for the maker's file helpers: moves a file into place in one step, replacing the target.
package com.jetbrains.libraries.ex.kotlin.nio.file

import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * Moves this file to [target], replacing it, as one atomic step where the file system can; where it
 * cannot (another file store), as a plain replacing move.
 */
fun Path.atomicMoveTo(target: Path): Path =
  try {
    Files.move(this, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
  } catch (_: AtomicMoveNotSupportedException) {
    Files.move(this, target, StandardCopyOption.REPLACE_EXISTING)
  }
