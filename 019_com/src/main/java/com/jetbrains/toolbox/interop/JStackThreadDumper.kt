/*
 * Supports running jstack by building a dump file name from a process id and the current time,
 * locating the jstack binary under the running JVM's java.home, and creating a timestamped
 * temporary directory through FileUtils.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.platform.os.systemInfo.Os
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import okio.Path
import okio.Path.Companion.toPath

/**
 * For example, pid 1234 at 09:05:07 gives "1234_09-05-07_jstack".
 */
internal val DEFAULT_NAME_GENERATOR: (processHandle: ProcessHandle) -> String = {
  "${it.pid()}" + "_" + LocalTime.now().format(DateTimeFormatter.ofPattern("HH-mm-ss")) + "_jstack"
}

internal fun defaultJStackPath(): Path? {
  // Returns null when java.home is not set.
  val javaHome = System.getProperty("java.home")?.toPath(false) ?: return null
  return javaHome / "bin" / "jstack${if (Os.isWindows()) ".exe" else ""}"
}

internal fun createTempDir(fileUtils: FileUtils): Path {
  val dateFormatter = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")
  val dateString = LocalDateTime.now().format(dateFormatter)
  return fileUtils.createTempDirectory("toolbox-freeze-$dateString")
}
