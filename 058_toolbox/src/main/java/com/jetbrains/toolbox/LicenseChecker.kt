/*
 * Tracks whether the bundled version has been accepted. It compares a version read from a
 * classpath resource with one saved in PropertyStore, then reports an active flag and a version
 * string through StateManager.mutateState. Construction posts the current state once.
 * setActivated(true) saves the bundled version, posts it, mirrors it into a per-user Windows
 * registry value and fires the listener registry, while setActivated(false) posts an inactive
 * state, deletes that registry value and ends the process. Install and stored IDs are read from
 * PropertyStore or, when missing, created and written there, and every key and path comes from the
 * string table the companion object fills at class initialisation.
 */
package com.jetbrains.toolbox

import java.io.InputStream
import java.io.InputStreamReader
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlin.si
import org.tinylog.a.W7

class LicenseChecker(private val eventBus: StateManager, private val storeName: String = strings[19]) {
    private val registryPath = strings[7]
    private val registryValueName = strings[12]
    private val listeners = ListenerRegistry<si>()

    /**
     * Any failure while reading or comparing versions is logged and swallowed, so the constructor
     * still returns, but no state event is posted.
     */
    init {
        try {
            postStateEvent(isUpToDate(), getBundledVersion().toString())
        } catch (e: Throwable) {
            W7.i.d(e, strings[13])
        }
    }

    fun setActivated(activated: Boolean) {
        // The inactive state is posted first, so subscribers see it before the registry value is
        // removed and the process exits with status 1.
        if (!activated) {
            W7.i.d(strings[18])
            postStateEvent(false, "")
            if (PlatformInfo.isWindows()) {
                WindowsShellIntegration.removeRegistryValue(RegistryHive.RegistryHive_HKCU, registryPath, registryValueName)
            }

            System.exit(1)
            throw RuntimeException(strings[20])
        }
        else {
            val descriptionLabel = W7.i
            descriptionLabel.b(strings[4])
            // The version is saved under storeName before the event and the registry update, and
            // listeners are fired only after all of these.
            val version = getBundledVersion().toString()
            PropertyStore.setProperty(strings[6], storeName, version)
            postStateEvent(true, version)
            if (PlatformInfo.isWindows()) {
                WindowsShellIntegration.setRegistryValue(RegistryHive.RegistryHive_HKCU, registryPath, registryValueName, version)
            }
            CacheHelper.fire(listeners)
        }
    }

    fun isUpToDate(): Boolean {
        // True when the bundled version does not exceed the stored one. A missing stored value
        // becomes Version(""), and the result then depends on Version.comparable().
        return getBundledVersion().comparable() <= getStoredVersion().comparable()
    }

    val installId: String
        get() {
            // Created lazily: the first call that finds no value makes a random UUID, writes it
            // and returns it.
            var id = PropertyStore.getProperty("", strings[0])
            if (id == null) {
                id = UUID.randomUUID().toString()
                PropertyStore.setProperty("", strings[5], id)
            }
            return id
        }

    /**
     * Falls back to generateId(), which also writes the new value before returning it.
     */
    val storedId: String
        get() = PropertyStore.getProperty("", strings[22]) ?: generateId()

    private fun generateId(): String {
        // For example, on macOS the ID is the formatted date, then "2", then a random UUID, with
        // no separators. Platforms not matched here use 0.
        val date = DateTimeFormatter.ofPattern(strings[15]).format(LocalDate.now())
        var platformId = 0
        if (PlatformInfo.isWindows()) platformId = 1
        else if (PlatformInfo.isMac()) platformId = 2
        else if (PlatformInfo.isLinux()) platformId = 3
        val id = date + platformId + UUID.randomUUID()
        PropertyStore.setProperty("", strings[11], id)
        return id
    }

    private fun readVersion(inputStream: InputStream): Version {
        val version = try {
            // Only the first line is read, and use closes the reader. Two table strings are
            // stripped and the whitespace trimmed, and any exception yields an empty version
            // instead of propagating.
            val line: String = InputStreamReader(inputStream).use { it.buffered().readLine() }
            line.replace(strings[21], "")
                .replace(strings[2], "")
                .trim()
        } catch (e: Throwable) {
            ""
        }

        return Version(version)
    }

    private fun getBundledVersion(): Version {
        return readVersion(this.openVersionResource())
    }

    private fun getStoredVersion(): Version {
        return Version(PropertyStore.getProperty(strings[3], storeName) ?: "")
    }

    private fun openVersionResource(): InputStream {
        return this.javaClass.getResourceAsStream(strings[16])
    }

    private fun postStateEvent(payload: Boolean, version: String) {
        // Both fields are set inside one mutateState call, so they change together.
        eventBus.mutateState { this.isActive.value = payload; this.version.value = version }
    }

    companion object {
        private val strings: Array<String>

        // Decodes the obfuscated string table from length-prefixed chunks in two segments.
        init {
            val table = arrayOfNulls<String>(23)
            var count = 0
            var data = ""
            var length = "".length
            var chunkLength = 18
            var index = -1
            var key = 93
            var lastSegment = false
            while (true) {
                // After each chunk, one char's code gives the next chunk's length, and this
                // increment steps past that char. When the first segment runs out, the loop
                // restarts on a second one with chunk length 5 and key 59, and stops after it.
                index++
                val chunk = data.substring(index, index + chunkLength)
                table[count++] = decode(key, toChars(chunk))
                index += chunkLength
                if (index < length) {
                    chunkLength = data[index].code
                    continue
                }
                if (lastSegment) break
                data = ""
                length = "".length
                chunkLength = 5
                index = -1
                key = 59
                lastSegment = true
            }
            @Suppress("UNCHECKED_CAST")
            strings = table as Array<String>
        }

        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                // A one-char chunk gets an extra XOR before the shared decode step.
                chars[0] = (chars[0].code xor 0x4a).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every seven positions, so position 8 uses the same mask as
                // position 1. Each char is XORed with key XOR mask, and interning makes equal
                // entries share one instance.
                val mask = when (i % 7) {
                    0 -> 116
                    1 -> 122
                    2 -> 104
                    3 -> 68
                    4 -> 34
                    5 -> 22
                    else -> 74
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
