/*
 * Tracks a version state: it reads a local version from a bundled resource, compares it with a
 * version string read from a key-value store, and sends the resulting flag and version to an
 * UpdateContext. Construction publishes that comparison once. setState(true) stores the local
 * version, republishes, mirrors it into the Windows registry and calls apply on the listener
 * signal. setState(false) publishes a cleared state, removes the registry value and exits the
 * process. Identifiers are read from the store and, when missing, created and written back. The
 * class's text values come from a table built once in the companion initializer.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W7
import java.io.InputStream
import java.io.InputStreamReader
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.UUID

class UpdateChecker2 (private val dispatcher: UpdateContext, private val appId: String = strings[2]) {
    private val registryKey: String = strings[7]

    private val registryValueName: String = strings[15]

    private val listeners: Signal<Unit> = Signal()

    /**
     * Any failure while reading versions or publishing is logged and swallowed, so constructing
     * the object does not throw for those reasons.
     */
    init {
        try {
            val localVersionString = getLocalVersion().toString()
            publishState(isUpToDate(), localVersionString)
        } catch (ex: Throwable) {
            W7.i.d(ex, strings[14])
        }
    }

    fun setState(enabled: Boolean) {
        if (enabled) {
            W7.i.b(strings[8])
            val localVersionString = getLocalVersion().toString()

            write(strings[22], appId, localVersionString)

            publishState(true, localVersionString)

            // On Windows the stored version is also kept under HKCU, and the disabled branch below
            // deletes the same key and value name.
            if (PlatformInfo.instance.isWindows()) {
                PlatformPaths.instance.writeRegistryValue(
                        RegistryHive.RegistryHive_HKCU,
                        registryKey,
                        registryValueName,
                        localVersionString
                )
            }

            apply(listeners)
        } else {
            W7.i.d(strings[5])
            publishState(false, "")
            if (PlatformInfo.instance.isWindows()) {
                PlatformPaths.instance.deleteRegistryValue(
                        RegistryHive.RegistryHive_HKCU,
                        registryKey,
                        registryValueName
                )
            }
            System.exit(1)

            throw RuntimeException(strings[12])
        }
    }

    /**
     * Returns true when the local version is older than or equal to the stored one; for example,
     * local 1.2 against stored 1.3 gives a negative compareTo, so true. A missing stored value
     * becomes VersionNumber("").
     */
    fun isUpToDate(): Boolean =
            getLocalVersion().comparableVersion().compareTo(getRemoteVersion().comparableVersion()) <= 0

    val uuid: String
        get() {
            // A new id is only stored when none has been saved yet
            val id = read("", strings[20]) ?: UUID.randomUUID().toString().also { write("", strings[21], it) }

            return id
        }

    val deviceId: String
        get() = read("", strings[0]) ?: createDeviceId()

    private fun createDeviceId(): String {
        val deviceNum = DateTimeFormatter.ofPattern(strings[9]).format(LocalDate.now())
        // The platform digit is 1 for Windows, 2 for Mac, 3 for Linux and 0 otherwise, so a
        // Windows id is the formatted date, then 1, then a random UUID.
        val deviceOs = if (PlatformInfo.instance.isWindows()) 1 else if (PlatformInfo.instance.isMac()) 2 else if (PlatformInfo.instance.isLinux()) 3 else 0

        val id = deviceNum + deviceOs + UUID.randomUUID()

        write("", strings[11], id)

        return id
    }

    /**
     * Only the first line of the resource counts. Two substrings are removed and whitespace is
     * trimmed, and any failure, including a read error, yields an empty version.
     */
    private fun readVersion(inputStream: InputStream): VersionNumber {
        val version: String = try {
            InputStreamReader(inputStream).use { it.buffered().readLine() }
                    .replace(strings[10], "")
                    .replace(strings[3], "")
                    .trim()
        } catch (ex: Throwable) {
            ""
        }

        return VersionNumber(version)
    }

    private fun getLocalVersion(): VersionNumber = readVersion(openVersionResource())

    private fun getRemoteVersion(): VersionNumber {
        val version = read(strings[18], appId) ?: ""

        return VersionNumber(version)
    }

    private fun openVersionResource(): InputStream {
        return javaClass.getResourceAsStream(strings[6])
    }

    private fun publishState(hasUpdates: Boolean, version: String) {
        // The flag and version are wrapped in a FlagNameWriter, and the dispatcher is the only
        // receiver.
        dispatcher.update(FlagNameWriter(enabled = hasUpdates, version = version))
    }

    @Suppress("UNCHECKED_CAST")
    companion object {
        private val strings: Array<String>

        // Decodes the string table when the class is loaded
        init {
            val table = arrayOfNulls<String>(23)
            var count = 0
            var source = ""
            var length = "".length
            var chunkLength = '\t'.code
            var index = -1
            // Entries are read as runs whose first char holds the run length. Each run is decoded
            // and appended, and the next length char is read after it. The first pass uses key 92
            // and the second pass uses key 99.
            outer@ while (true) {
                var key = 92
                index++
                var chunk = source.substring(index, index + chunkLength)
                var stage = -1
                while (true) {
                    val decoded = decryptString(key, decryptChars(chunk))
                    if (stage == 0) {
                        table[count++] = decoded
                        index += chunkLength
                        if (index < length) {
                            chunkLength = source[index].code
                        } else {
                            break@outer
                        }
                    } else {
                        table[count++] = decoded
                        index += chunkLength
                        if (index < length) {
                            chunkLength = source[index].code
                            continue@outer
                        }
                        source = ""
                        length = "".length
                        chunkLength = '\u0012'.code
                        index = -1
                    }
                    key = 99
                    index++
                    chunk = source.substring(index, index + chunkLength)
                    stage = 0
                }
            }
            strings = table as Array<String>
        }

        private fun decryptChars(value: String): CharArray {
            val chars = value.toCharArray()
            // A single-char value gets an extra XOR with 0x35 on top of the per-position mask.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x35).toChar()
            }
            return chars
        }

        private fun decryptString(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                // The mask repeats every seven chars and is combined with the key before use; for
                // example, position 8 gives 8 % 7 = 1, so mask 114, and with key 92 the XOR value
                // is 46.
                val mask = when (position % 7) {
                    0 -> 11
                    1 -> 114
                    2 -> 12
                    3 -> 24
                    4 -> 88
                    5 -> 121
                    else -> 53
                }
                chars[position] = (chars[position].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
