/*
 * Escapes backslashes in Windows paths for vmoptions values, and returns a channel's first
 * IntelliJ extension, or null if it has none.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.tools.model.Channel
import java.io.File

fun toNativeSeparatorsInVmOptions(path: File): String {
  return (if (OS.isWindows) path.canonicalPath.replace("\\", "\\\\") else path.canonicalPath)
}

val Channel.intellij get() = this.extensions.filterIsInstance<IntelliJChannelExtension>().firstOrNull()
