/*
 * Detects installed applications on Windows from the registry's Uninstall keys and from a Visual
 * Studio detector, and reports them through the base scanner. detectIntelliJBased runs first: it
 * reads each candidate subkey's install location, display name and version, then passes the
 * directory on. Visual Studio instances are then turned into feed items, built with the injected
 * icon provider.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.interop.Win32Registry
import com.jetbrains.toolbox.resharper.LegacyVisualStudioHelper
import com.jetbrains.toolbox.resharper.vs.VisualStudioDetector
import java.io.File
import org.tinylog.kotlin.Logger

class DetectedApplicationsScannerWindows(locals: LocalChannelProvider,
                                         private val exeIconProvider: ExeIconProvider,
                                         private val visualStudioDetector: VisualStudioDetector): DetectedApplicationsScanner(locals) {

  override fun scan() {
    detectIntelliJBased()
    // Each detected instance becomes one feed item, whether or not the registry pass found
    // anything.
    val vsInstallations = visualStudioDetector.detectVisualStudioInstances()
    vsInstallations.forEach {
      this.addFeedItem(LegacyVisualStudioHelper.makeVisualStudioFeedItem(it.executablePath.toFile(), it.version, it.hive, it.instanceId, it.displayName, exeIconProvider))
    }
  }

  private fun detectIntelliJBased() {
    val hives = listOf(Win32Registry.Hive.HKCU, Win32Registry.Hive.HKLM)
    // Each hive is read both with and without the 32-bit registry view flag, which gives four
    // listings in all. A product registered in several of them is passed on once per listing.
    val wows = listOf(true, false)
    for (hive in hives) {
      for (wow6432Node in wows) {
        val uninstallSubkeys = Win32Integration.listRegKeys(hive, "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall", wow6432Node)

        for (subkey in uninstallSubkeys) {
          if (canBeIntelliJApplicationName(subkey)) {
            var installLocation = Win32Integration.readRegValue(hive, "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\" + subkey, "InstallLocation", wow6432Node)
            // When InstallLocation is missing, the directory is taken from DisplayIcon two levels
            // up, provided that file exists. For example, C:\Tools\IDE\bin\ide.exe gives
            // C:\Tools\IDE.
            if (installLocation.isNullOrEmpty()) {
              val displayIcon = Win32Integration.readRegValue(hive, "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\" + subkey, "DisplayIcon", wow6432Node)
              if (!displayIcon.isNullOrEmpty()) {
                val f = File(displayIcon)
                if (f.exists()) {
                  installLocation = f.parentFile.parent
                }
              }
            }
            val displayName = Win32Integration.readRegValue(hive, "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\" + subkey, "DisplayName", wow6432Node)
            val displayVersion = Win32Integration.readRegValue(hive, "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\" + subkey, "DisplayVersion", wow6432Node)

            // Entries without an existing install directory, a display name or a version are
            // skipped without logging.
            if (installLocation.isNullOrEmpty() || !File(installLocation).exists()) continue
            if (displayName.isNullOrEmpty()) continue
            if (displayVersion.isNullOrEmpty()) continue

            Logger.info("Detected application $installLocation $displayName ($displayVersion)")
            // The UninstallString value is forwarded as read and may be null.
            scanApplicationByInstallDir(installLocation, Win32Integration.readRegValue(hive, "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\" + subkey, "UninstallString", wow6432Node))
          }
        }
      }
    }
  }

}
