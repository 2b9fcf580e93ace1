/*
 * Tracks whether the user has accepted the bundled terms version and reports that state to a
 * LicenseStore. On construction it compares the version read from a bundled resource with the
 * version saved in SettingsStore2 and passes the result to the handler. acceptTerms either saves
 * the bundled version, mirrors it to the Windows registry under HKCU and emits a signal, or clears
 * the state and ends the process. Constant strings come from a table decoded once in the companion
 * object.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.Version
import kotlinx.coroutines.runBlocking
import org.tinylog.kotlin.Logger
import java.io.InputStream
import java.io.InputStreamReader
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlin.system.exitProcess

class TermsAcceptance(
    private val handler: LicenseStore,
    private val version: String = strings[11]
) {
    private val registryKey: String = strings[17]
    private val valueName: String = strings[16]

    /**
     * acceptanceFlow is declared below, so it is still unassigned while this block runs and must
     * not be used here.
     */
    init {
        // Hands the current acceptance state to the license store on start-up
        try {
            val accepted = isAcceptedVersionCurrent()
            val bundledTermsVersion = readBundledVersion().toString()
            // The constructor cannot suspend, so the suspending handler call is run blocking.
            runBlocking {
                acceptTermsVersion(accepted, bundledTermsVersion)
            }
        } catch (e: Throwable) {
            // A failure during the start-up check is logged instead of propagated, so construction
            // still completes.
            Logger.error(e, strings[5])
        }
    }

    private val acceptanceFlow: SignalFlow<Unit> = SignalFlow()

    fun getUuid(): String {
        // Returns the stored value if present; otherwise it creates a random UUID, stores it and
        // returns it.
        return SettingsStore2.get("", strings[8]) ?: run {
            val uuid = UUID.randomUUID().toString()
            SettingsStore2.set("", strings[7], uuid)
            uuid
        }
    }

    fun getStoredId(): String {
        return SettingsStore2.get("", strings[10]) ?: generateId()
    }

    suspend fun acceptTerms(accepted: Boolean) {
        if (accepted) {
            Logger.info(strings[21])
            val bundledTermsVersion = readBundledVersion().toString()

            // Acceptance is saved, passed to the handler, mirrored to the registry and only then
            // signalled.
            SettingsStore2.set(strings[13], version, bundledTermsVersion)
            acceptTermsVersion(true, bundledTermsVersion)

            if (OsType.isWindows) {
                Registry.writeRegistryValue(
                    hive = RegistryHive.RegistryHive_HKCU,
                    registryKey = registryKey,
                    subKey = valueName,
                    data = bundledTermsVersion
                )
            }

            emitSignal(
                acceptanceFlow
            )
        } else {
            Logger.c(strings[6])
            acceptTermsVersion(false, "")

            if (OsType.isWindows) {
                Registry.deleteRegistryValue(RegistryHive.RegistryHive_HKCU, registryKey, valueName)
            }

            // Declining ends the JVM with status 1, so nothing after this call runs.
            exitProcess(1)
        }
    }

    internal suspend fun acceptTermsVersion(accepted: Boolean, version: String) {
        handler.setLicenseAccepted(accepted, version)
    }

    private fun readBundledVersion(): Version =
        readVersion(openVersionResource())

    private fun readStoredVersion(): Version {
        val versionString = SettingsStore2
            .get(strings[9], version) ?: ""
        return Version(versionString)
    }

    fun isAcceptedVersionCurrent(): Boolean {
        val terms = readBundledVersion().getNormalized()
        val accepted = readStoredVersion().getNormalized()
        // The terms count as current when the bundled version is not newer than the stored one.
        // For example, bundled 1.2 with stored 1.3 gives a result of at most zero, so the terms
        // are treated as accepted.
        return terms.compareTo(accepted) <= 0
    }

    private fun readVersion(file: InputStream): Version {
        // Only the first line is read, with two markers removed and whitespace trimmed. Any
        // exception falls back to an empty version string, and use closes the stream.
        val version = runCatching {
            InputStreamReader(file).use { it.buffered().readLine() }
                .replace(
                    strings[2],
                    ""
                )
                .replace(
                    strings[23],
                    ""
                )
                .trim()
        }.getOrDefault("")

        return Version(version)
    }

    private fun openVersionResource(): InputStream {
        return javaClass.getResourceAsStream(strings[4])
    }

    private fun generateId(): String {
        val date: String = DateTimeFormatter.ofPattern(strings[22])
            .format(LocalDate.now())

        val os = when {
            OsType.isWindows -> 1
            OsType.isMac -> 2
            OsType.isLinux -> 3
            else -> 0
        }

        // The ID is the formatted date, then one OS digit (1 Windows, 2 Mac, 3 Linux, 0
        // otherwise), then a random UUID.
        return (date + os + UUID.randomUUID())
            .also {
                SettingsStore2.set("", strings[0], it)
            }

    }

    companion object {
        // XOR-encoded string table, decoded once when the class is loaded
        private val strings: Array<String>

        init {
            // Both blocks fill this 24-slot table, and the second block starts at the index where
            // the first one stopped.
            val decoded = Array(24) { "" }
            val next = decodeBlock("", 9, 65, decoded, 0)
            decodeBlock("", 6, 24, decoded, next)
            strings = decoded
        }

        // Each entry is preceded by a char holding its length, except the first one
        private fun decodeBlock(data: String, firstLength: Int, key: Int, out: Array<String>, start: Int): Int {
            var index = start
            var length = firstLength
            var position = 0
            while (true) {
                out[index++] = decode(key, toChars(data.substring(position, position + length)))
                position += length
                if (position >= data.length) {
                    return index
                }
                // The char after each entry holds the next entry's length as its code. With a
                // first length of 9, chars 0 to 8 form entry one and char 9 gives the next length.
                length = data[position].code
                position++
            }
        }

        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                // An entry shorter than two chars gets an extra XOR with 0x7c before the main
                // decode.
                chars[0] = (chars[0].code xor 0x7c).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask cycles every 7 indices and is combined with the block key. For example,
                // index 8 uses 35 xor key.
                val mask = when (i % 7) {
                    0 -> 77
                    1 -> 35
                    2 -> 50
                    3 -> 96
                    4 -> 90
                    5 -> 122
                    else -> 124
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

}
