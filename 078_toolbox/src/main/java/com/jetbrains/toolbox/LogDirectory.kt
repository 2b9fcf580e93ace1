/*
 * Builds the directory path once, when the object is first used. On macOS it nests four segments
 * under the home directory; on other platforms it uses one segment under the configuration
 * directory.
 */
package com.jetbrains.toolbox

import java.io.File

/**
 * Provides read-only access to the directory.
 */
object LogDirectory {
  private val strings = arrayOf("\u000cMۄ#f\u009bKx^\u0091L\u00fb\u0012\u0006\u00fcT;MO/M(\u00a6", "Xj\\<VeL=\u001d\u0010\u0004W}", "\t|\u008e!\u00aap\u008b\u0088\u00b8\u0004`\u0018M0I&\u0013", "\u0015r\u00dfC71\u00f01\u00bb\u00fa", "\u0001\u0013]\u000fc)#/")
  val directory: File = if (PlatformInfo.isMac) {
    // The segments are applied in table order 2, 1, 3, 0, each nested inside the result of the
    // previous one.
    resolveFile(resolveFile(resolveFile(resolveFile(AppPaths.homeDir, strings[2]), strings[1]), strings[3]), strings[0])
  } else {
    val baseDir: File = AppPaths.configDir
    resolveFile(baseDir, strings[4])
  }
}
