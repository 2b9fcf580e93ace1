package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.intellij.JavaPreferences
import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.interop.Win32Registry
import com.jetbrains.toolbox.manager.EndUserAgreementManager
import org.tinylog.kotlin.Logger
import java.io.StringReader
import kotlin.system.exitProcess

/**
 * Responsible for keeping track of End User Agreement.
 * The terms count as accepted while their major version is not higher than the major version
 * of the last accepted one.
 *
 * @param config Used to determine the name of the file with EUA text and EUA version.
 * @param javaPreferences Stores the last accepted version of EUA.
 */
class EndUserAgreementManagerImpl(
    private val config: EuaConfig,
    private val javaPreferences: JavaPreferences,
) : EndUserAgreementManager {

    /**
     * A missing resource gives empty text, which makes the version ZERO.
     */
    override val euaText: String by lazy {
        Thread.currentThread()
            .contextClassLoader
            .getResourceAsStream(config.fileName)
            ?.use { String(it.readAllBytes()) }
            ?: ""
    }

    private val actualVersion: BuildNumber by lazy {
        if (euaText.isEmpty()) {
            BuildNumber.ZERO
        } else {
            // The first line is expected to hold the version in an HTML comment, e.g. "<!-- 2.1
            // -->" becomes "2.1".
            val firstLine = StringReader(euaText).use { it.buffered().readLine() }
            BuildNumber(firstLine.replace("<!-- ", "").replace(" -->", "").trim())
        }
    }

    val lastAccepted: BuildNumber
        get() {
            // Nothing stored reads as version "0".
            val version = javaPreferences.read("privacy_policy", config.javaPrefsKeyName) ?: "0"
            return BuildNumber(version)
        }

    private val EUA_REGISTRY_PATH_RESHARPER = "SOFTWARE\\JetBrains\\Platform"

    /**
     * Only major versions are compared: accepting 2.0 covers 2.5 but not 3.0.
     */
    override var accepted: Boolean
        get() = actualVersion.majorVersion <= lastAccepted.majorVersion
        set(value) {
            // Refusal removes the Windows registry record and ends the process, so setLastAccepted
            // is never reached.
            if (!value) {
                Logger.error("Privacy Policy not accepted! Exiting immediately")
                if (OS.isWindows()) {
                    Win32Integration.deleteRegValue(
                        Win32Registry.Hive.HKCU,
                        EUA_REGISTRY_PATH_RESHARPER,
                        config.registryKeyName
                    )
                }
                exitProcess(1)
            }

            setLastAccepted(actualVersion)
        }

    override fun setLastAccepted(value: BuildNumber) {
        Logger.info("Privacy Policy accepted, storing on local machine")
        val version = value.toString()
        // Java preferences are the only store read back. The registry copy is written on Windows
        // only.
        javaPreferences.write("privacy_policy", config.javaPrefsKeyName, version)

        if (OS.isWindows()) {
            Win32Integration.writeRegValue(
                Win32Registry.Hive.HKCU,
                EUA_REGISTRY_PATH_RESHARPER,
                config.registryKeyName,
                version
            )
        }
    }
}
