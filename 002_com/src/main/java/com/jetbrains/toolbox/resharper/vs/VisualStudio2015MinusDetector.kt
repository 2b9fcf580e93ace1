/*
 * Finds Visual Studio installs by reading version subkeys under HKLM in both the 32-bit and 64-bit
 * registry views. Each version's InstallDir must exist on disk and contain devenv.exe. A valid
 * install yields one instance with an empty hive, plus one instance per HKCU key that extends the
 * version name. All results go into an insertion-ordered set, so equal instances found in both
 * views appear once.
 */
package com.jetbrains.toolbox.resharper.vs

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.interop.Win32Registry
import com.jetbrains.toolbox.resharper.model.VisualStudioInstance
import okio.FileSystem
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

class VisualStudio2015MinusDetector(private val win32Registry: Win32Registry, private val fileSystem: FileSystem) : VisualStudioDetector {
    /**
     * Turns a registry version key into a year for the display name. Keys not listed, such as
     * "16.0", are shown as the raw version string.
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
    private val vsBaseRegPath = "SOFTWARE\\Microsoft\\VisualStudio"

    override fun detectVisualStudioInstances(): Set<VisualStudioInstance> {
        val detected = linkedSetOf<VisualStudioInstance>()

        // Query both registry views
        for (wow6432 in listOf(true, false)) {
            // Every subkey name is treated as a version. Names without a usable InstallDir produce
            // nothing further down.
            for (vsVersion in win32Registry.listKeys(Win32Registry.Hive.HKLM, vsBaseRegPath, wow6432)) {
                detected.addAll(detectAllInstances(vsVersion, wow6432))
            }
        }

        return detected
    }

    // Get installations and User Hives
    private fun detectAllInstances(vsVersion: String, wow6432: Boolean) = sequence<VisualStudioInstance> {
        // A missing InstallDir value or a missing directory ends this version's sequence with
        // nothing yielded.
        val installDir = win32Registry.readValue(Win32Registry.Hive.HKLM, "$vsBaseRegPath\\$vsVersion", "InstallDir", wow6432)?.toPath()

        if (installDir == null || !fileSystem.exists(installDir)) {
            return@sequence
        }

        val devenvExe = installDir.resolve("devenv.exe")
        if (!fileSystem.exists(devenvExe)) {
            Logger.info("InstallDir for Visual Studio $installDir is present, but executable $devenvExe is missing")
            return@sequence
        }

        Logger.info("Detected Visual Studio version $vsVersion at $installDir")

        val marketingVersion = ourVsMarketingVersionsMap.getOrDefault(vsVersion, vsVersion)
        val displayName = "Visual Studio $marketingVersion"
        // An empty hive string marks the base install, as opposed to the user hives yielded below.
        yield(VisualStudioInstance(null, displayName, BuildNumber(vsVersion), "", devenvExe))
        // With vsVersion "14.0", the key "14.0Exp" passes and gives hive "Exp". The keys "14.0",
        // "14.0_Config" and "15.0" are skipped.
        yieldAll(
            win32Registry.listKeys(Win32Registry.Hive.HKCU, vsBaseRegPath, wow6432)
                .asSequence()
                .filter { it != vsVersion && it.startsWith(vsVersion) && !it.startsWith("${vsVersion}_")}
                .map { it.removePrefix(vsVersion) }
                .onEach { Logger.info("Detected Visual Studio User Hive $it")}
                .map { VisualStudioInstance(null, displayName, BuildNumber(vsVersion), it, devenvExe)}
        )
    }
}
