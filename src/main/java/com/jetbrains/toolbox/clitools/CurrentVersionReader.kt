/*
 * Finds a tool's active version from root/current, which is either a symlink whose target's file
 * name is the version or a regular file whose trimmed text is the version. The version is returned
 * only if root/versions/<version> is a directory; otherwise the result is null.
 */
package com.jetbrains.toolbox.clitools

import java.io.IOException
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

object CurrentVersionReader {

  fun read(fileSystem: FileSystem, root: Path): String? {
    val current = root.resolve("current")
    val metadata =
        try {
          fileSystem.metadataOrNull(current)
        } catch (e: IOException) {
          Logger.debug(e, "Failed to read the metadata of $current")
          null
        } ?: return null
    // A symlink target takes priority, and a regular file is read only when there is no symlink
    // target.
    val resolvedVersion =
        metadata.symlinkTarget?.name ?: if (metadata.isRegularFile) readText(fileSystem, current) else null
    val version = resolvedVersion?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    val versionDirectory = root.resolve("versions").resolve(version)
    // For example, a current file containing "2.1\n" yields "2.1" only if root/versions/2.1 is a
    // directory.
    return version.takeIf { fileSystem.metadataOrNull(versionDirectory)?.isDirectory == true }
  }

  private fun readText(fileSystem: FileSystem, file: Path): String? =
      try {
        fileSystem.read(file) { readUtf8() }
      } catch (e: IOException) {
        Logger.debug(e, "Failed to read $file")
        null
      }
}
