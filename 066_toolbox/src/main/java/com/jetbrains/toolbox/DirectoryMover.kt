/*
 * Checks whether a directory is still in use, with a different probe on each OS, and throws
 * through ErrorReporter if so. On Windows, unless skip is set, it then moves the directory to a
 * sibling path and returns that new path. In every other case the input is returned unchanged.
 */
package com.jetbrains.toolbox

import java.io.File
import java.time.Instant
import org.tinylog.kotlin.Logger

class DirectoryMover {

  fun relocateDirectory(input: File, skip: Boolean): File {
    if (OsType.isMac) {
      // Empty path forms are dropped by filterNonEmpty, so the probe only ever sees real path
      // strings.
      val list = filterNonEmpty(input.absolutePath, input.canonicalPath, input.path)
      if (PermissionManager.isProcessRunning(list)) {
        Logger.info(strings[3])
        ErrorReporter.throwWithCause(strings[8])
      }
    }
    if (OsType.isLinux) {
      val list = filterNonEmpty(input.path, input.canonicalPath, input.absolutePath)
      if (PermissionManager.hasMatchingFile(list)) {
        Logger.info(strings[0])
        ErrorReporter.throwWithCause(strings[12])
      }
    }
    if (OsType.isWindows) {
      // Uses a substring match on the canonical path, so a process running from any file below the
      // directory also counts.
      if (Registry.runningProcessPaths.any { it.contains(input.canonicalPath) }) {
        Logger.info(strings[0])
        ErrorReporter.throwWithCause(strings[11])
      }
      if (!skip) {
        // The current epoch millis, e.g. 1712345678901, are appended, so the target name differs
        // for each millisecond.
        val outputFile = File("${input.canonicalPath}${strings[15]}${Instant.now().toEpochMilli()}")
        return try {
          FileUtils.moveFile(input, outputFile, false)
          outputFile
        } catch (exception: Throwable) {
          Logger.info("${strings[2]}$input${strings[13]}$outputFile${strings[10]}")
          ErrorReporter.throwWithCause(strings[11])
        }
      }
    }
    return input
  }

  private fun filterNonEmpty(vararg path: String): List<String> {
    return path.filter { it.isNotEmpty() }
  }

  companion object {
    private val strings = ApplicationStrings(16)
  }
}
