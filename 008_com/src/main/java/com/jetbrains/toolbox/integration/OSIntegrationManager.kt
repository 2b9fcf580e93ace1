/*
 * Declares the host operations the app needs from the OS: opening URLs, paths, files and logs,
 * proxy settings, finding old install paths and adding a directory to PATH.
 */
package com.jetbrains.toolbox.integration

import okio.Path

interface OSIntegrationManager {

  /// open url in default browser
  fun openUrl(url: String)

  fun openLogFile()

  /**
   * Both log lookups use idea.log as the file name unless a caller passes another.
   */
  fun toolLogFileExists(toolLogFolder: Path, defaultLogName: String = "idea.log"): Path?

  fun locateToolLogFile(toolLogFolder: Path, defaultLogName: String = "idea.log"): Boolean

  fun openPath(path: String)

  fun editFile(file: String)

  fun getFileManagerName(): String

  fun openSystemProxySettings()

  fun openEventLog(eventLogFolder: String)

  fun getOldPaths(oldInstallDirNames: List<String>): List<Pair<String, Path>>
  fun addLocationToPath(binDirPath: Path): Boolean


}
