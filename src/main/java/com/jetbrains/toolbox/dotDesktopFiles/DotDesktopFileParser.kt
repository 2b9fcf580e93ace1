package com.jetbrains.toolbox.dotDesktopFiles

import okio.FileSystem
import okio.Path

/**
 * Reads the entries of a desktop entry file's `[Desktop Entry]` group, in file order. Blank lines,
 * comments and the lines of other groups (such as `[Desktop Action ...]`) are skipped; spaces around
 * `=` are not part of the key or the value.
 */
fun FileSystem.parseDotDesktopFile(dotDesktopFilePath: Path): Map<String, String> {
  val entries = LinkedHashMap<String, String>()
  var inDesktopEntryGroup = false
  read(dotDesktopFilePath) {
    while (true) {
      val line = readUtf8Line()?.trim() ?: break
      when {
        line.isEmpty() || line.startsWith("#") -> Unit
        line.startsWith("[") && line.endsWith("]") -> inDesktopEntryGroup = line == "[Desktop Entry]"
        inDesktopEntryGroup -> {
          val separator = line.indexOf('=')
          if (separator > 0) {
            entries[line.substring(0, separator).trim()] = line.substring(separator + 1).trim()
          }
        }
      }
    }
  }
  return entries
}
