/*
 * Helpers for java.io.File: a "/" operator for building child paths, and resolution of a relative
 * path under a root directory that rejects traversal and, after canonicalization, checks that the
 * result stays inside the root.
 */
package com.jetbrains.toolbox.common.io

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import java.io.File

/**
 * Creates a new File instance, representing file "this/path"
 */
operator fun File.div(path: String) = File(this, path)

private val invalidSymbolsRegex = "\\.\\.|~".toRegex()

fun getPathUnderRootDirectory(rootDirectory: File, relativePath: String): File {
  assertNotMainThread("java.io.File.canonicalPath")

  // Rejects ".." or "~" anywhere in the string, even inside a name such as "a..b".
  require(!invalidSymbolsRegex.containsMatchIn(relativePath)) { "Invalid symbols in path: $relativePath" }
  require(!File(relativePath).isAbsolute) { "Specified path is absolute, but expected relative path to install directory: $relativePath" }

  val directory = File(rootDirectory, /* child = */ relativePath).canonicalPath

  val ignoreCase = Os.isWindows()
  val rootPath = rootDirectory.canonicalPath
  // The appended separator stops "/opt/app2" from passing as under "/opt/app"; trimming keeps a
  // root of "/" as "/" and not "//".
  check(directory.equals(rootPath, ignoreCase) || directory.startsWith(rootPath.trimEnd(File.separatorChar) + File.separator, ignoreCase)) {
    "Resulting path '$directory' must be strictly under '${rootDirectory.path}'"
  }

  return File(directory)
}
