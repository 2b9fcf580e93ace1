/*
 * Declares host-system actions on URL strings and okio Path values; every implementer must supply
 * all seven bodies.
 */
package com.jetbrains.toolbox.integration

import okio.Path

interface OSIntegrationManager {
  fun openUrl(url: String)
  fun openLogFile()
  fun openPath(path: Path)
  fun editFile(path: Path)
  fun getFileManagerName(): String
  fun openSystemProxySettings()
  fun addLocationToPath(path: Path): Boolean
}
