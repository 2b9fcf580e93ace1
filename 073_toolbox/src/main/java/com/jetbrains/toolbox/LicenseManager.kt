/*
 * Tracks whether the user has accepted terms for the version read from a bundled resource, by
 * comparing that version with one held in PersistentStore. Construction compares the two and hands
 * the result, with the bundled version, to licenseStore inside a lambda given to AZ.a; any
 * Throwable goes to VX.d. handleAcceptance either records a refusal and ends the process, or
 * writes the bundled version to PersistentStore, licenseStore and, on Windows, the HKCU registry
 * before awaiting acceptanceFlow. Install id and session key are read from PersistentStore and
 * created when missing.
 */
package com.jetbrains.toolbox

import c.a.AZ
import com.jetbrains.toolbox.serialization.Version
import java.io.InputStream
import java.io.InputStreamReader
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlin.system.exitProcess
import org.tinylog.b.VX

class LicenseManager(private val licenseStore: LicenseStorage, private val version:String = "72bfeb6242bd1f9222370") {

    private val registryKey = "0d51174a3dd426375a623378147a6c733202"
    private val registryValueName = "2006175a2658"

    init {
        try {
            val legacyLicenseStorageUserAcceptedCurrentPrivacyPolicy = isAcceptedVersionCurrent()

                val versionFirstLine = getBundledVersion().toString()
            AZ.a {
                saveAcceptance(legacyLicenseStorageUserAcceptedCurrentPrivacyPolicy, versionFirstLine)
            }
        } catch (t: Throwable) {
            VX.d(t, "4066190426357c646c342040404e74343e203064245d680f116912700a6655040e0d5c7e267e38753853132b69514c274e6b403d6a066c0c6502380d35742751693c65")
        }
    }

    /**
     * Declared after the init block, so it is still uninitialized while init runs; init must not
     * use it.
     */
    private val acceptanceFlow = MutableFlow<Unit>()

    suspend fun handleAcceptance(accepted: Boolean) {
        // exitProcess never returns, so the code after this block runs only when accepted is true.
        if (!accepted) {
            VX.d("60070d1341613d513f2c1b21441f351d5a0774144609361708632962151d0f585b7b072555043810")
            saveAcceptance(false, "")
            if (OsInfo.isWindows()) {
                WindowsRegistry.deleteRegistryValue(RegistryHive.RegistryHive_HKCU, registryKey, registryValueName)
            }
            exitProcess(1)
        }

        VX.b("600b0e140b5e5e")
            val versionProvider = getBundledVersion().toString()

        // Written before saveAcceptance, so the stored version that isAcceptedVersionCurrent reads
        // is already updated when licenseStore sees the acceptance.
        PersistentStore.write("2006175a2658", version, versionProvider)

        saveAcceptance(true, versionProvider)
        if (OsInfo.isWindows()) {
        WindowsRegistry.setRegistryValue(RegistryHive.RegistryHive_HKCU, registryKey, registryValueName, versionProvider)
        }

        awaitHub(acceptanceFlow)
    }

    /**
     * True when the bundled version compares lower than or equal to the stored one.
     */
    fun isAcceptedVersionCurrent():Boolean {
        return getBundledVersion().asComparable() <= getStoredVersion().asComparable()
        }

    fun getOrCreateInstallId(): String {
        val k = "2376652d2b2b5a0a003873082c1c6614092c6f0e23297d"
        var id = PersistentStore.read("", "4770152409295e2c3935093c381a7c163804395f")
        // A new UUID is made only when the read returns null, and it is written under k.
        if (id == null) {
            id = UUID.randomUUID().toString()
            PersistentStore.write("", k, id)
        }
        return id
    }

    fun getOrCreateSessionKey():String {
        val sessionKeyProvider = PersistentStore.read("", "6870394f3b3f486b5529334d4f241b140f0a7d01")
        return sessionKeyProvider ?: createSessionKey()
    }

    // date, OS code (1 Windows, 2 macOS, 3 Linux, 0 other) and a random UUID
    private fun createSessionKey():String {
        val sessionKeyDateSection = DateTimeFormatter.ofPattern("2a4e2a510e7c784a386a49462e4b0520").format(LocalDate.now())
        val sessionKeyOsSection = if (OsInfo.isWindows()) {
            1
        } else if (OsInfo.isMac()) {
            2
        } else if (OsInfo.isLinux()) {
            3
        } else {
            0
        }
        // The parts are joined without separators, so the UUID is always the last 36 characters.
        val sessionKey = "$sessionKeyDateSection$sessionKeyOsSection${UUID.randomUUID()}"
        PersistentStore.write("", "6870394f3b3f486b5529334d4f240b0c111a685103", sessionKey)
        return sessionKey
    }

    private fun readVersion(s: InputStream): Version {
        val fl = try {
            // Only the first line is read; the two markers are removed before trimming.
            InputStreamReader(s).use { it.buffered().readLine() }
                    .replace("1671174a", "")
                    .replace("1f70337a", "")
                    .trim()
        } catch (t: Throwable) {
            ""
        }
        return Version(fl)
    }

    private fun getBundledVersion(): Version {
        return readVersion(openVersionResource())
    }
    private fun getStoredVersion(): Version {
        // A missing stored value becomes an empty string.
        return Version(PersistentStore.read("6623116908440a503d14545c1b3507060d293804000646", version) ?: "")
    }

    private fun openVersionResource(): InputStream {
        return this.javaClass.getResourceAsStream("270129362148441c50100a3746384f74144a516d203f686a4f6c25517f4c3d31604311305b3c6970112335170f470b4642332b333403270c5d345d5c0437450574380836582b485f1d51")
    }

    private fun saveAcceptance(accepted: Boolean, version: String) {
        licenseStore.setAcceptedVersion(accepted, version)
    }
}
