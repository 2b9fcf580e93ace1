/*
 * Passes a channel's directory to FileUtils.deleteRecursively only when it exists, is a directory
 * and lists at least one entry.
 */
package com.jetbrains.toolbox

import java.io.File

class DirectoryCleaner private constructor() {
  fun clearContents(channel: Channel) {
    val target: File = channel.file
    if (!target.exists() || !target.isDirectory) return
    val contents: Array<String?>? = target.list()
    // File.list() gives null on an I/O error, so null and empty both return without deleting.
    if (contents == null || contents.size == 0) return
    FileUtils.deleteRecursively(target)
  }
}
