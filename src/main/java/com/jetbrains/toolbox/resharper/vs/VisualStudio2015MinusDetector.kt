/*
 * Finds Visual Studio installs registered under SOFTWARE\Microsoft\VisualStudio and turns them
 * into launchable instances. detectVisualStudioInstances lists the version subkeys in HKLM, once
 * with wow6432 true and once with false, and hands each subkey to detectAllInstances.
 * detectAllInstances needs an existing InstallDir that contains devenv.exe. It then yields one
 * system instance plus one instance per matching HKCU user hive key, and all results go into one
 * set.
 */
package com.jetbrains.toolbox.resharper.vs

import com.jetbrains.toolbox.interop.Win32Registry
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.resharper.model.VisualStudioInstance
import kotlin.sequences.Sequence
import kotlin.sequences.emptySequence
import kotlin.sequences.sequenceOf
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
class VisualStudio2015MinusDetector(private val win32Registry: Win32Registry, private val fileSystem: FileSystem) :
    VisualStudioDetector {

    // Maps registry version keys to marketing year names
    private val ourVsMarketingVersionsMap = mapOf(
        "8.0" to "2005",
        "9.0" to "2008",
        "10.0" to "2010",
        "11.0" to "2012",
        "12.0" to "2013",
        "14.0" to "2015",
        "15.0" to "2017",
    )

    override fun detectVisualStudioInstances(): Set<VisualStudioInstance> {
        val results = mutableSetOf<VisualStudioInstance>()

        // The same version may be listed under both flag values; equal instances collapse into one
        // entry in the set.
        listOf(true, false).forEach { wow6432 ->
            val versionKeys = win32Registry.listKeys(Win32Registry.Hive.HKLM, vsBaseRegPath, wow6432)
            versionKeys.forEach {
                // addAll drains the lazy sequence here, so the hive filtering and logging run
                // during this call.
                results.addAll(detectAllInstances(it, wow6432))
            }
        }

        return results
    }

    private val vsBaseRegPath = "SOFTWARE\\Microsoft\\VisualStudio"

    private fun detectAllInstances(vsVersion: String, wow6432: Boolean): Sequence<VisualStudioInstance> {
        // A null result, or a path that doesn't exist, falls through to the else branch and gives
        // an empty sequence.
        var installDir = win32Registry.readValue(
            Win32Registry.Hive.HKLM, "$vsBaseRegPath\\$vsVersion", "InstallDir", wow6432
        )?.toPath()
        if (installDir != null && fileSystem.exists(installDir)) {
            val exePath = installDir.resolve("devenv.exe")
            // An InstallDir that exists but lacks devenv.exe gives no instances at all, not even
            // the system one.
            if (!fileSystem.exists(exePath)) {
                Logger.info("InstallDir for Visual Studio $installDir is present, but executable $exePath is missing")
                return emptySequence()
            }

            Logger.info("Detected Visual Studio version $vsVersion at $installDir")

            // Unmapped keys keep their raw text: "14.0" gives "Visual Studio 2015", while "16.0"
            // gives "Visual Studio 16.0".
            val displayName = "Visual Studio ${ourVsMarketingVersionsMap[vsVersion] ?: vsVersion}"
            val instances = sequenceOf(
                // The system install
                VisualStudioInstance(null, displayName, BuildNumber(vsVersion), "", exePath)
            )

            // User hives are HKCU keys named as the version followed by a suffix, which is the hive name.
            // The key equal to the version and keys of the form $version_* are skipped.

            val userHives = win32Registry.listKeys(Win32Registry.Hive.HKCU, vsBaseRegPath, wow6432).asSequence()
            // With vsVersion "14.0", the HKCU key "14.0Exp" becomes hive "Exp", while "14.0" and
            // "14.0_Config" are dropped; the system instance always comes first.
            return instances + userHives
                .filter { it != vsVersion && it.startsWith(vsVersion) && !it.startsWith("${vsVersion}_") }
                .map { it.removePrefix(vsVersion) }
                .onEach { Logger.info("Detected Visual Studio User Hive $it") }
                .map { VisualStudioInstance(null, displayName, BuildNumber(vsVersion), it, exePath) }
        } else {
            return emptySequence()
        }
    }
}
