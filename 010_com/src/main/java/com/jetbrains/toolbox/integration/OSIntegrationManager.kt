/*
 * Declares the operating-system actions the application relies on: opening URLs, paths and files,
 * finding a tool's log file (by default idea.log), naming the file manager, showing proxy settings
 * and adding a location to PATH.
 */
package com.jetbrains.toolbox.integration

import okio.Path

interface OSIntegrationManager {
  fun openUrl(url: String)

  fun openLogFile()
  suspend fun toolLogFileExists(path: Path, logFileName: String = "idea.log"): Path?
  suspend fun locateToolLogFile(path: Path, logFileName: String = "idea.log"): Boolean

  fun openPath(path: Path)
  fun editFile(path: Path)

  /**
   * On macOS - Finder
   */
  fun getFileManagerName(): String

  fun openSystemProxySettings()

  fun addLocationToPath(locationInToolboxDirectory: Path): Boolean
}
