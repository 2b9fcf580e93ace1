package com.jetbrains.toolbox.common.io

import com.jetbrains.toolbox.common.platform.OS
import java.io.File
import java.nio.file.Files
import kotlin.io.path.name

/**
 * Joins the `File` with a new [path].
 * Note, that there could be invalid path produced like () "//"
 *
 * @receiver a file to extend only one side
 * @param [path] - a path part to join with the [File]
 * @return a new [File] containing `this` [File] object and [path]
 */
operator fun File.div(path: String): File {
  return File(this, path)
}

/* returns false if the File is not a directory, true if it is a directory with no entries */
fun File.isEmptyDirectory(): Boolean {
  if (!this.isDirectory) {
    return false
  }
  // The return inside use exits the function and closes the stream.
  Files.newDirectoryStream(this.toPath()).use { directoryStream -> return !directoryStream.iterator().hasNext() }
}

/* returns false if the File is not a directory, true if it is a directory with no entries other than a single ".DS_Store" */
fun File.isEmptyDirectoryExcludingDsStore() =
  if (!isDirectory) false
  else Files.newDirectoryStream(this.toPath()).use { dir ->
    val iterator = dir.iterator()

    when {
      // Empty
      !iterator.hasNext() -> true

      // Contains at least one file
      else -> {
        // Only the first entry is read, so a single ".DS_Store" counts as empty.
        val file = iterator.next()

        // Ensure that file is a `.DS_Store`, and there are no other files
        file.name == ".DS_Store" && !iterator.hasNext()
      }
    }
  }

/**
 * Counts only regular files, including those in nested directories, so directory entries add
 * nothing.
 */
val File.totalSize: Long
  get() =
    walkTopDown()
      .filter { it.isFile }
      .map(File::length)
      .sum()

private val invalidSymbolsRegex = Regex("\\.\\.|~")

/**
 * Forbids relative paths like `../../tmp/exploit`. This rule applies to [relativePath].
 */
@Throws(IllegalArgumentException::class, IllegalStateException::class)
internal fun getPathUnderRootDirectory(rootDirectory: File, relativePath: String): File {
  // Rejects any "..", even inside a name like "a..b", and any "~".
  if (relativePath.contains(invalidSymbolsRegex)) {
    throw IllegalArgumentException("Invalid symbols in path: $relativePath")
  }
  require(!File(relativePath).isAbsolute) {
    "Specified path is absolute, but expected relative path to install directory: $relativePath"
  }

  // Installation path is relative to installation directory
  val installationDirectory = File(rootDirectory, relativePath).canonicalPath
  val currentDirectory = rootDirectory.canonicalPath
  // Canonical paths resolve "." and symlinks on both sides before comparing, and the comparison
  // ignores case on Windows only.
  check(installationDirectory.equals(currentDirectory, OS.isWindows) ||
      installationDirectory.startsWith(currentDirectory.removeSuffix(File.separator) + File.separator, OS.isWindows)) {
    "Resulting path '$installationDirectory' must be strictly under '${rootDirectory.path}'"
  }
  return File(installationDirectory)
}
