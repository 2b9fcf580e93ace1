/*
 * Finds installations registered as version subkeys under the HKLM base path, checking both the
 * WOW6432 and the native registry views. For each version whose InstallDir exists and contains
 * devenv.exe, it yields one system-level instance plus one instance per matching HKCU suffix key.
 * Versions missing either the directory or the executable are skipped. Results from both views are
 * gathered into one set.
 */
package com.jetbrains.toolbox.resharper.vs

import com.jetbrains.toolbox.interop.Win32Registry
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.resharper.model.VisualStudioInstance
import okio.FileSystem
import okio.Path.Companion.toPath
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

/**
 * Detects Visual Studio instances registered under the legacy registry layout
 */
@VisibleForTesting
class VisualStudio2015MinusDetector(private val win32Registry: Win32Registry, private val fileSystem: FileSystem) :
  VisualStudioDetector {

  /**
   * Maps registry version keys to display years; an unlisted key such as 16.0 is used as-is in the
   * instance name.
   */
  private val ourVsMarketingVersionsMap = mapOf(
    "8.0" to "2005",
    "9.0" to "2008",
    "10.0" to "2010",
    "11.0" to "2012",
    "12.0" to "2013",
    "14.0" to "2015",
    "15.0" to "2017"
  )

  // HKLM - system level detection
  // HKCU - users
  private val vsBaseRegPath = "SOFTWARE\\Microsoft\\VisualStudio"

  override fun detectVisualStudioInstances(): Set<VisualStudioInstance> =
    mutableSetOf<VisualStudioInstance>().apply {
      // Scans the WOW6432 view first, then the native one, so the same version can yield instances
      // from both.
      listOf(true, false).forEach { wow6432 ->
        win32Registry.listKeys(Win32Registry.Hive.HKLM, vsBaseRegPath, wow6432).forEach { vsVersion ->
          addAll(detectAllInstances(vsVersion, wow6432))
        }
      }
    }

  private fun detectAllInstances(vsVersion: String, wow6432: Boolean): Sequence<VisualStudioInstance> {
    val installDir = win32Registry.readValue(Win32Registry.Hive.HKLM, "$vsBaseRegPath\\$vsVersion", "InstallDir",
      wow6432)?.toPath()
    // A missing InstallDir value or directory yields an empty sequence without logging.
    if (installDir != null && fileSystem.exists(installDir)) {
      val devenvExe = installDir.resolve("devenv.exe")
      if (fileSystem.exists(devenvExe)) {
        Logger.info("Detected Visual Studio version $vsVersion at $installDir")
        val marketingName = ourVsMarketingVersionsMap.getOrDefault(vsVersion, vsVersion)
        val name = "Visual Studio $marketingName"
        val number = BuildNumber(vsVersion)
        val systemInstance = sequenceOf(
          VisualStudioInstance(null, name, number, "", devenvExe)
        )

        // User hives are HKCU keys named like the version plus a suffix (excluding "<version>_" keys)
        val userInstances = win32Registry.listKeys(Win32Registry.Hive.HKCU, vsBaseRegPath, wow6432).asSequence().filter {
          // For version 14.0, a key 14.0Exp passes and becomes hive suffix Exp, while 14.0 itself
          // and 14.0_Config are excluded.
          it != vsVersion && it.startsWith(vsVersion) && !it.startsWith("${vsVersion}_")
        }.map { it.removePrefix(vsVersion) }.onEach { Logger.info("Detected Visual Studio User Hive $it") }.map {
          VisualStudioInstance(null, name, BuildNumber(vsVersion), it, devenvExe)
        }

        return systemInstance + userInstances
      } else {
        Logger.info("InstallDir for Visual Studio $installDir is present, but executable $devenvExe is missing")
      }
    }
    return emptySequence()
  }
}
