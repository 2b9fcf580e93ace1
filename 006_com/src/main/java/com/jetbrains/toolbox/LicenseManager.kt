/*
 * Tracks whether the user has accepted the license bundled with the application by comparing a
 * version read from a class-path resource with one kept in PreferenceStore. Construction reports
 * acceptance to the ConfigProvider when the stored version already covers the bundled one.
 * recordAcceptance either stores and reports the new version and waits for an event, or reports
 * refusal and ends the process. The device and tracking id getters create and persist an id when
 * none is stored. All keys, paths and patterns come from a string table that the companion object
 * builds once.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.Version
import java.io.InputStream
import java.io.InputStreamReader
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking
import org.tinylog.kotlin.Logger

class LicenseManager(
        private val repository: ConfigProvider,
        private val edition: String = strings[12]
) {

    private val registryPath = strings[8]
    private val valueName = strings[3]

    /**
     * Any failure here is logged rather than rethrown, so an unreadable resource or preference
     * still yields a usable instance.
     */
    init {
        try {
            var upToDate = isUpToDate()
            var version = getResourceVersion().toString()
            // runBlocking lets the constructor call the suspending provider method, blocking the
            // constructing thread until it returns.
            runBlocking {
                if (upToDate) {
                    recordAcceptanceVersion(true, version)
                }
            }
        } catch (e: Throwable) {
            Logger.error(e, strings[20])
        }
    }

    private val eventChannel = EventChannel<Unit>()

    val deviceId : String
        get() {
            // When no value is stored, a random UUID is generated, written to preferences and
            // returned.
            val value = PreferenceStore.read("", strings[22])
            if (value == null) {
                val newDeviceId = UUID.randomUUID().toString()
                PreferenceStore.write("", strings[15], newDeviceId)
                return newDeviceId
            }
            return value
        }

    val trackingId: String
        get() {
            val value = PreferenceStore.read("", strings[5])
            if (value == null) {
                return generateTrackingId()
            }
            return value
        }

    // date, OS number and a random UUID, in this order
    private fun generateTrackingId() : String {

        // The date text comes from the pattern in the string table, applied to today's local date.
        val currentDate = DateTimeFormatter.ofPattern(strings[19]).format(LocalDate.now())

        val osNumber = when {
            Capabilities.isWindows -> 1
            Capabilities.isMac -> 2
            Capabilities.isLinux -> 3
            else -> 0
        }

        // The OS digit sits between the date text and the 36-character UUID, so on Linux the id is
        // the date text, then 3, then the UUID.
        val newTrackingId = "$currentDate$osNumber${UUID.randomUUID()}"
        PreferenceStore.write("", strings[14], newTrackingId)
        return newTrackingId
    }

    private suspend fun recordAcceptanceVersion(value: Boolean, version: String) =
            repository.recordAcceptanceVersion(value, version)

    /**
     * Acceptance stores the bundled version under the edition key, reports it to the provider and,
     * on Windows, writes it to the HKCU registry before waiting.
     */
    suspend fun recordAcceptance(value: Boolean) {
        if (value) {
            Logger.info(strings[13])
            val version = getResourceVersion().toString()
            PreferenceStore.write(strings[17], edition, version)
            recordAcceptanceVersion(true, version)
            if (Capabilities.isWindows) {
                WindowsShell.writeRegistryString(RegistryHive.RegistryHive_HKCU, registryPath, valueName, version)
            }
            // Suspends until an event arrives on eventChannel, so the caller does not resume right
            // after acceptance.
            eventChannel.awaitEvent()
        } else {
            Logger.c(strings[6])
            recordAcceptanceVersion(false, "")
            if (Capabilities.isWindows) {
                WindowsShell.deleteRegistryValue(RegistryHive.RegistryHive_HKCU, registryPath, valueName)
            }
            // Refusal is reported and the registry value removed before the process exits with
            // status 1.
            exitProcess(1)
        }
    }

    fun isUpToDate(): Boolean {
        // True when the bundled version is not newer than the stored one, so a newer bundled
        // license requires acceptance again.
        return getResourceVersion().parsed <= getRegistryVersion().parsed
    }

    private fun readVersion(versionInput: InputStream) : Version {
        // read the version from Resource files
        return try {
            // Only the first line is read, and use closes the reader before it is processed.
            val line = InputStreamReader(versionInput).use { reader ->
                reader.buffered().readLine()
            }
            // Any exception while reading or stripping yields an empty version instead of
            // propagating.
            line.replace(strings[11], "").replace(strings[9], "").trim()
        } catch (e: Throwable) {
            ""
        }.let { value ->
            Version(value)
        }
    }

    private fun getResourceVersion(): Version {
            return readVersion(openVersionResource())
    }

    private fun getRegistryVersion(): Version {
        // A missing preference becomes an empty string before parsing.
        val value = PreferenceStore.read(strings[21], edition) ?: ""
        return Version(value)
    }

    private fun openVersionResource(): InputStream {
        val resourceStream = javaClass.getResourceAsStream(strings[1])
        return resourceStream
    }

    companion object {
        // string table, decoded once when the class is loaded
        private val strings: Array<String>

        /**
         * The table is filled from two blocks, each with its own key and starting chunk length.
         * After each chunk, the next character gives the following chunk's length. The loop ends
         * once the second block is used up.
         */
        init {
            val table = arrayOfNulls<String>(24)
            var index = 0
            var data = ""
            var length = data.length
            var chunkLength = '1'.code
            var offset = -1
            var key = 47
            var lastBlock = false
            while (true) {
                offset++
                val chunk = data.substring(offset, offset + chunkLength)
                table[index++] = decodeChars(key, prepareChars(chunk))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = data[offset].code
                    continue
                }
                if (lastBlock) {
                    break
                }
                data = ""
                length = data.length
                chunkLength = '\u0012'.code
                offset = -1
                key = 79
                lastBlock = true
            }
            @Suppress("UNCHECKED_CAST")
            strings = table as Array<String>
        }

        /**
         * Only single-character chunks get an extra xor with 0x1f before the main decoding.
         */
        private fun prepareChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1f).toChar()
            }
            return chars
        }

        private fun decodeChars(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask cycles through seven values by character position.
                val mask = when (i % 7) {
                    0 -> 6
                    1 -> 29
                    2 -> 54
                    3 -> 21
                    4 -> 122
                    5 -> 64
                    else -> 31
                }
                // For example, with key 47 the character at position 0 is xored with 47 xor 6,
                // which is 41.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // intern returns the canonical instance of each decoded string.
            return String(chars).intern()
        }
    }

}
