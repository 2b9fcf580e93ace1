package com.jetbrains.toolbox.tools.logs

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import okio.FileSystem
import okio.Path

private val logTimestamp: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")

/**
 * A new log file for an external installer run: [name] with the time of the run, in
 * [baseLogDir], which is created when missing.
 */
fun createInstallerLogPath(fileSystem: FileSystem, baseLogDir: Path, name: String): Path {
  fileSystem.createDirectories(baseLogDir)
  return baseLogDir.resolve("$name-${LocalDateTime.now().format(logTimestamp)}.log")
}
