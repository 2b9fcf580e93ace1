package com.jetbrains.toolbox.common

import okio.FileSystem
import okio.Path

/**
 * Reads the keys of the `[Desktop Entry]` group of a .desktop file; other groups, comments and blank
 * lines are skipped. A read failure is thrown as the IOException it is.
 */
fun parseDesktopFile(fileSystem: FileSystem, path: Path): Map<String, String> = buildMap {
  var inDesktopEntry = false
  fileSystem.read(path) {
    while (true) {
      val line = readUtf8Line()?.trim() ?: break
      if (line.startsWith("[")) {
        inDesktopEntry = line == "[Desktop Entry]"
      } else if (inDesktopEntry && !line.startsWith("#") && '=' in line) {
        val (key, value) = line.split('=', limit = 2)
        put(key.trim(), value.trim())
      }
    }
  }
}
