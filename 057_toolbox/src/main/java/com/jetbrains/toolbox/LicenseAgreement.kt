/*
 * Tracks whether the user has accepted the bundled agreement version. The first line of a bundled
 * resource is read as a version and compared with a version stored in preferences. On acceptance,
 * the version is stored (and on Windows also written to the registry), and the method then
 * suspends on a signal. On decline, the registry value is deleted and the process exits. Install
 * and tracking identifiers are created on first request and saved to preferences, and every key
 * and literal comes from the companion's decoded string table.
 */
package com.jetbrains.toolbox

import c.a.BR
import com.jetbrains.toolbox.model.Version2
import java.io.InputStream
import java.io.InputStreamReader
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlin.system.exitProcess
import org.tinylog.kotlin.Logger

/**
 * Reads the bundled agreement version, compares it with the accepted version
 * stored in the preferences and records the user's decision.
 */
class LicenseAgreement(
    private val handler: Environment,
    private val version: String = Strings[10]
) {
    private val registryKey = Strings[22]
    private val registryValue = Strings[12]

    /**
     * Returns the stored id, or generates a random UUID and saves it so later calls can reuse it.
     */
    fun getInstallId(): String = Preferences.get("", Strings[7]) ?: run {
        UUID.randomUUID().toString().also {
            Preferences.set("", Strings[3], it)
        }
    }

    fun getTrackingId(): String = Preferences.get("", Strings[13]) ?: generateTrackingId()

    private fun generateTrackingId(): String {
        // The id is the formatted current date, then an OS digit, then a random UUID; on macOS
        // that is date + "2" + UUID.
        val formattedDate = DateTimeFormatter.ofPattern(Strings[23]).format(LocalDate.now())
        val osDigit = when {
            Settings.instance.isWindows() -> 1
            Settings.instance.isMac() -> 2
            Settings.instance.isLinux() -> 3
            else -> 0
        }
        return "$formattedDate$osDigit${UUID.randomUUID()}".also {
            Preferences.set("", Strings[14], it)
        }
    }

    /**
     * Only the first line is read; two substrings are removed and the rest trimmed, and any
     * exception inside yields an empty version.
     */
    private fun readBundledVersion(fileStream: InputStream): Version2 = Version2(runCatching {
        InputStreamReader(fileStream).use { it.buffered().readLine() }
            .replace(Strings[0], "")
            .replace(Strings[11], "")
            .trim()
    }.getOrDefault(""))

    private fun getBundledVersion(): Version2 = readBundledVersion(openVersionStream())

    private fun getRegistryVersion(): Version2 = Version2(Preferences.get(Strings[20], version) ?: "")

    /**
     * Compares parsed versions, so the bundled version counts as current whenever it is not newer
     * than the stored one.
     */
    fun isUpToDate(): Boolean = getBundledVersion().parsed() <= getRegistryVersion().parsed()

    private fun openVersionStream(): InputStream = this::class.java.getResourceAsStream(Strings[9])
    private suspend fun acceptVersion(isAccepted: Boolean, version: String) {
        handler.acceptVersion(isAccepted, version)
    }

    /**
     * Both branches report the decision to the handler first; only the accepted branch persists
     * the version.
     */
    suspend fun recordAcceptance(isAccepted: Boolean) {
        CallMarkers.getDescriptors()
        if (!isAccepted) {
            Logger.c(Strings[1])
            acceptVersion(false, "")
        } else {
            Logger.info(Strings[19])
            getBundledVersion().toString().also {
                Preferences.set(Strings[16], version, it)
                acceptVersion(true, it)
                if(Settings.instance.isWindows()) {
                    BinaryFiles.instance.writeRegistryValue(RegistryHive.RegistryHive_HKCU, registryKey, registryValue, it)
                }
            }

            // Suspends until the signal fires and then returns, so the exit code below is reached
            // only after a decline.
            awaitSignal(channel)
            return
        }

        if(Settings.instance.isWindows()){
            BinaryFiles.instance.deleteRegistryValue(RegistryHive.RegistryHive_HKCU, registryKey, registryValue)
        }
        // Terminates the whole process with status 1 once a decline has been recorded.
        exitProcess(1)

    }

    init {
        // Failures are logged rather than thrown, so construction succeeds even if the version
        // resource cannot be read.
        runCatching {
            val upToDate = isUpToDate()
            val bundledVersion = getBundledVersion().toString()
            BR.a(null, ProbeVersion(this, upToDate, bundledVersion), 1, null)
        }.onFailure {
            Logger.error(it, Strings[8])
        }

    }

    private val channel = Signal<Unit>()

    companion object {
        private val Strings: Array<String>

        init {
            // Strings are stored as length-prefixed encoded segments in two blobs, each with its own key
            val decoded = arrayOfNulls<String>(24)
            // offset starts at -1 because each pass pre-increments past the length char. After a
            // segment, offset points at the next segment's length char, and reaching the end
            // switches to the second blob with a new key and initial length.
            var count = 0
            var blob = ""
            var blobLength = blob.length
            var segmentLength = '\u0005'.code
            var offset = -1
            var key = 29
            var lastBlob = false
            while (true) {
                offset++
                decoded[count++] = decodeChars(key, prepareChars(blob.substring(offset, offset + segmentLength)))
                offset += segmentLength
                if (offset < blobLength) {
                    segmentLength = blob[offset].code
                    continue
                }
                if (lastBlob) break
                blob = ""
                blobLength = blob.length
                segmentLength = '\u001b'.code
                offset = -1
                key = 45
                lastBlob = true
            }
            @Suppress("UNCHECKED_CAST")
            Strings = decoded as Array<String>
        }

        private fun prepareChars(segment: String): CharArray {
            val chars = segment.toCharArray()
            // Single-char segments get an extra XOR with 0x6f before the position mask pass.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6f).toChar()
            }
            return chars
        }

        // XORs every char with the key combined with a position-dependent mask
        private fun decodeChars(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every 7 positions; with key 29, index 0 uses 29 xor 32 = 61,
                // and index 7 wraps back to mask 32.
                val mask = when (index % 7) {
                    0 -> 32
                    1 -> 18
                    2 -> 17
                    3 -> 66
                    4 -> 60
                    5 -> 108
                    else -> 111
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning lets equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
