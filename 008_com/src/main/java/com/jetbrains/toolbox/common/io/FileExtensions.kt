/*
 * Adds File helpers: a / operator for child paths, a total byte size summing regular files in a
 * tree, and a resolver that keeps a relative path under a root.
 */
package com.jetbrains.toolbox.common.io

import com.jetbrains.toolbox.common.platform.OS
import java.io.File

private val invalidSymbolsRegex = "\\.\\.|~".toRegex()

operator fun File.div(path: String): File = File(this, path)

val File.totalSize get() = walkTopDown().filter { it.isFile }.sumOf { it.length() }

fun getPathUnderRootDirectory(rootDirectory: File, relativePath: String): File {
  require(!relativePath.contains(invalidSymbolsRegex)) { "Invalid symbols in path: $relativePath" }
  require(!File(relativePath).isAbsolute) { "Specified path is absolute, but expected relative path to install directory: $relativePath" }

  val newPath = File(rootDirectory, relativePath)
  val canonicalPathNewPath = newPath.canonicalPath
  val canonicalPathRoot = rootDirectory.canonicalPath

  // Accepts the root itself or a path starting with the root plus one separator, so /opt/app2 is
  // rejected for root /opt/app. Case is ignored on Windows.
  if (!canonicalPathNewPath.equals(canonicalPathRoot, ignoreCase = OS.isWindows()) &&
      !canonicalPathNewPath.startsWith(canonicalPathRoot.removeSuffix(File.separator) + File.separator, ignoreCase = OS.isWindows())) {
    error("Resulting path '$canonicalPathNewPath' must be strictly under '${rootDirectory.path}'")
  }

  return File(canonicalPathNewPath)
}
