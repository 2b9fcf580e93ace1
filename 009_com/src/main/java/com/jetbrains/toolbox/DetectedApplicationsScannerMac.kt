/*
 * Finds IntelliJ-style applications on macOS by walking /Applications and the Applications folder
 * under StandardPaths.home, and hands each matching .app bundle's canonical path to the base
 * scanner's scanApplicationByInstallDir.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.io.div
import java.io.File
import java.nio.file.Files
import org.tinylog.kotlin.Logger

class DetectedApplicationsScannerMac(locals: LocalChannelProvider): DetectedApplicationsScanner(locals) {

  override fun scan() {
    Logger.info("Scanning non-local MacOS applications")
    scanDirectory(File("/Applications"))
    scanDirectory(StandardPaths.home / "Applications")
  }

  private fun scanDirectory(dir: File, goDeeper: Boolean = true) {
    for (subDir in dir.listFiles { f -> f.isDirectory }.orEmpty()) {
      when {
        subDir.name.endsWith(".app") -> {
          if (canBeIntelliJApplicationName(subDir.name)) {
            scanApplicationByInstallDir(subDir.canonicalPath)
          }
        }
        // Folders that are not .app bundles are searched one level deeper only, and symbolic links
        // are never followed, so /Applications/Utilities/X.app is found but nothing below that.
        !Files.isSymbolicLink(subDir.toPath()) && goDeeper -> {
          scanDirectory(subDir, goDeeper = false)
        }
      }
    }
  }

}
