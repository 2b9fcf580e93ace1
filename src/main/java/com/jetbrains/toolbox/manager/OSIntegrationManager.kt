package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.feed.IntelliJConfiguration
import java.io.File

/**
 * What the app asks of the operating system: opening URLs, files, folders and logs, the system
 * proxy settings, old configuration paths and the PATH.
 */
interface OSIntegrationManager {
  val fileManagerName: String

  fun openUrl(url: String)

  fun editFile(filename: String)

  fun openPath(path: String)

  fun openLogFile()

  fun openEventLog(eventLogPath: String)

  fun openSystemProxySettings()

  fun toolLogFileExists(logsDirectoryPath: File, logFileName: String): okio.Path?

  fun locateToolLogFile(logsDirectoryPath: File, logFileName: String): Boolean

  fun getOldConfigPaths(patterns: List<String>, config: IntelliJConfiguration): List<String>

  fun getOldPaths(patterns: List<String>): List<Pair<String, File>>

  fun addLocationToPath(location: File): Boolean

  fun ensureOSIntegration(runOnStartup: Boolean)

  fun profileFiles(): List<File>
}
