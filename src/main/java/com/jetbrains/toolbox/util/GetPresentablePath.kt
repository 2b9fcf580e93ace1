/*
 * Turns a stored path into display text: it expands the home placeholder, strips the config-dir
 * placeholder, canonicalises the path and, except on Windows, shows home as "~".
 */
package com.jetbrains.toolbox.util

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.platform.OS
import java.io.File

fun getPresentablePath(path: String): String {
  return path
    .replace("\$USER_HOME\$", StandardPaths.home.toString())
    .replace("\$APPLICATION_CONFIG_DIR\$/", "")
    .replace("\$APPLICATION_CONFIG_DIR\$", "")
    .let { File(it) }
    .let { getPresentablePath(it) }
}

fun getPresentablePath(path: File): String {
  val result = path.canonicalPath
  return if (OS.isWindows) {
    result
  } else {
    result.replace(StandardPaths.home.toString(), "~")
  }
}
