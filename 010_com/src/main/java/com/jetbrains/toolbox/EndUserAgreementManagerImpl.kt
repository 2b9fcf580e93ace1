/*
 * Decides whether the user has accepted the bundled end-user agreement by comparing the version in
 * the first line of the agreement resource with the version last stored in Java preferences.
 * Setting accepted to true stores the current version in preferences and, on Windows, in an HKCU
 * registry value. Setting it to false deletes that registry value and ends the process with status
 * 1.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.intellij.JavaPreferences
import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.interop.Win32Registry
import com.jetbrains.toolbox.manager.EndUserAgreementManager
import java.io.StringReader
import kotlin.system.exitProcess
import org.tinylog.kotlin.Logger

class EndUserAgreementManagerImpl(private val config: EuaConfig, private val javaPreferences: JavaPreferences) : EndUserAgreementManager {
    private val EUA_REGISTRY_PATH_RESHARPER = "SOFTWARE\\JetBrains\\Platform"

    override val euaText: String by lazy {
        // Read once from the context class loader; a missing resource gives an empty string.
        Thread.currentThread().contextClassLoader
            .getResourceAsStream(config.fileName)?.use { String(it.readAllBytes(), Charsets.UTF_8) } ?: ""
    }

    // The first line of the agreement carries its version inside an HTML comment.
    private val actualPrivacyPolicyVersion: BuildNumber by lazy {
        // With no agreement text the version is zero.
        if (euaText.isEmpty()) {
            BuildNumber.ZERO
        } else {
            val firstLine = StringReader(euaText).use {
                it.buffered().readLine()
            }
            // For a first line "<!-- 2.1 -->", the string "2.1" is passed to BuildNumber.
            BuildNumber(firstLine.replace("<!-- ", "").replace(" -->", "").trim())
        }
    }

    private val lastAcceptedPrivacyPolicyVersion: BuildNumber
        get() {
            // Nothing stored yet is read as "0".
            val version = javaPreferences.read("privacy_policy", config.javaPrefsKeyName) ?: "0"
            return BuildNumber(version)
        }

    override var accepted: Boolean
        get() = actualPrivacyPolicyVersion.majorVersion <= lastAcceptedPrivacyPolicyVersion.majorVersion
        set(value) {
            if (!value) {
                Logger.error("Privacy Policy not accepted! Exiting immediately")
                if (OS.isWindows) {
                    Win32Integration.deleteRegValue(Win32Registry.Hive.HKCU, EUA_REGISTRY_PATH_RESHARPER, config.registryKeyName)
                }
                // Terminates the process, so nothing after this runs.
                exitProcess(1)
            } else {
                Logger.info("Privacy Policy accepted, storing on local machine")
                val version = actualPrivacyPolicyVersion.toString()
                // The full version string is stored, not just its major part.
                javaPreferences.write("privacy_policy", config.javaPrefsKeyName, version)

                if (OS.isWindows) {
                    Win32Integration.writeRegValue(Win32Registry.Hive.HKCU, EUA_REGISTRY_PATH_RESHARPER, config.registryKeyName, version)
                }
            }
        }
}
