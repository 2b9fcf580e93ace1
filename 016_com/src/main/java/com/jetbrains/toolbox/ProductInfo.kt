/*
 * Tracks whether the build bundled in this program's resources has been recorded as installed for
 * a channel, publishes that status to the event bus, and hands out stored or newly created
 * instance and session IDs. The bundled version is read from a classpath resource, and the
 * recorded one comes from PrefStore under the channel. applyState records success by saving the
 * bundled version, updating the Windows registry and notifying listeners, or ends the process on
 * failure. All keys and patterns come from the companion's string table, which is built once per
 * class load.
 */
package com.jetbrains.toolbox

import java.io.InputStream
import java.io.InputStreamReader
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlin.si
import kotlin.system.exitProcess
import org.tinylog.a.W8

/**
 * Keeps track of the currently installed version and provides access to information about the running build
 */
class ProductInfo(private val eventBus: AppContext, private val channel: String = strings[15]) {
    private val registryKey = strings[19]
    private val registryValue = strings[2]


    /**
     * Runs before listeners is initialized, because property initializers run in declaration
     * order, so nothing here may touch listeners. Any error is logged rather than thrown, so
     * construction always succeeds.
     */
    init {
        try {
            publishStatus(isVersionCurrent(), bundledVersion.toString())
        } catch (ex: Throwable) {
            W8.i.d(ex, strings[0])
        }
    }

    private val listeners = CacheStore<si>()

    /**
     * On failure the published version is empty and the process exits with status 1 after clearing
     * the registry value on Windows. On success the bundled version is read once and reused for
     * the preference, the event and the registry value.
     */
    fun applyState(success: Boolean) {
        if (!success) {
            W8.i.d(strings[7])
            publishStatus(false, "")

            if (PlatformInfo.isWindows()) {
                RegistryReader.deleteValue(
                    RegistryHive.RegistryHive_HKCU,
                    registryKey,
                    registryValue
                )
            }

            exitProcess(1)
        } else {
            W8.i.b(strings[5])
            val version = bundledVersion.toString()
            PrefStore.putValue(strings[14], channel, version)
            publishStatus(true, version)

            if (PlatformInfo.isWindows()) {
                RegistryReader.writeValue(
                    RegistryHive.RegistryHive_HKCU,
                    registryKey,
                    registryValue,
                    version
                )
            }

            // Listeners are notified only on success, after the version has been stored and
            // published.
            listeners.publishUnit()
        }
    }

    fun isVersionCurrent(): Boolean {
        // Compares only firstPart. For example, bundled firstPart 2 against stored 3 gives true,
        // while 4 against 3 gives false.
        return bundledVersion.firstPart <= storedVersion.firstPart
    }

    fun getInstanceId(): String {
        // When the value is absent, a random UUID is created and returned.
        var instanceId = PrefStore.getValue("", strings[3])
        if (instanceId == null) {
            instanceId = UUID.randomUUID().toString()
            PrefStore.putValue("", strings[21], instanceId)
        }

        return instanceId
    }

    fun getSessionId(): String {
        // A stored value wins; otherwise a new ID is built and stored.
        return PrefStore.getValue("", strings[10]) ?: generateSessionId()
    }

    private fun generateSessionId(): String {
        val currentDate =
            DateTimeFormatter.ofPattern(strings[13]).format(LocalDate.now())
        // Encodes the OS as one digit: 1 for Windows, 2 for Mac, 3 for Linux and 0 otherwise.
        val currentOSInfo = if (PlatformInfo.isWindows()) {
            1
        } else if (PlatformInfo.isMac()) {
            2
        } else if (PlatformInfo.isLinux()) {
            3
        } else {
            0
        }
        val systemSessionId = UUID.randomUUID()

        // The date, OS digit and UUID are joined with no separators, and apply returns the same
        // string after storing it.
        return "${currentDate}${currentOSInfo}${systemSessionId}".apply {
            PrefStore.putValue("", strings[17], this)
        }
    }

    /**
     * Only the first line of the resource is used. Two substrings are removed and the rest is
     * trimmed, and any failure yields an empty version string.
     */
    private fun readVersion(resource: InputStream): VersionNumber {
        val version = try {
            val reader = InputStreamReader(resource)

            val builder = reader.use {
                it.buffered().readLine()
            }

            builder.replace(strings[9], "")
                .replace(strings[18], "").trim()
        } catch (ex: Throwable) {
            ""
        }

        return VersionNumber(version)
    }

    /**
     * Re-reads the resource on every access rather than caching it.
     */
    private val bundledVersion: VersionNumber
        get() {
            return readVersion(openVersionResource())
        }

    private val storedVersion: VersionNumber
        get() {
            return VersionNumber(PrefStore.getValue(strings[16], channel) ?: "")
        }

    private fun openVersionResource(): InputStream {
        return javaClass.getResourceAsStream(strings[20])
    }

    private fun publishStatus(actual: Boolean, version: String) {
        eventBus.updateState(FlagStringConsumer(actual, version))
    }

    companion object {
        // Decoded string table; the data is split into length-prefixed chunks in two blocks with different keys
        private val strings: Array<String> = run {
            // Each pass decodes one chunk with the current block's key, then reads the next
            // chunk's length from the character at the new position. When the first block runs
            // out, the loop switches to the second block and its key.
            val result = arrayOfNulls<String>(23)
            var count = 0
            var data = ""
            var dataLength = data.length
            var chunkLength = '\u001d'.code
            var position = -1
            mainLoop@ while (true) {
                var key = 93
                position++
                var chunk = data.substring(position, position + chunkLength)
                var secondBlock = false
                while (true) {
                    result[count++] = decode(key, toChars(chunk))
                    position += chunkLength
                    if (position < dataLength) {
                        chunkLength = data[position].code
                        if (!secondBlock) continue@mainLoop
                    } else if (secondBlock) {
                        break@mainLoop
                    } else {
                        data = ""
                        dataLength = data.length
                        chunkLength = '\u0012'.code
                        position = -1
                    }
                    key = 10
                    position++
                    chunk = data.substring(position, position + chunkLength)
                    secondBlock = true
                }
            }
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }

        /**
         * Strings shorter than two characters get an extra XOR with 0xc before the main decoding.
         */
        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xc).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask cycles every 7 characters. For example, index 8 uses mask 31, so with
                // key 93 that character is XORed with 93 xor 31 = 66.
                val mask = when (index % 7) {
                    0 -> 38
                    1 -> 31
                    2 -> 11
                    3 -> 71
                    4 -> 82
                    5 -> 119
                    else -> 12
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return (String(chars) as java.lang.String).intern()
        }
    }
}
