/*
 * Chooses one secret storage backend per platform when constructed and sends string secrets
 * through it under a single lock. Windows and macOS get fixed backends. On Linux an environment
 * variable decides whether a KDE wallet is tried before the Secret Service. If no candidate
 * reports itself available, an encrypted settings file under the cache root is used instead. store
 * and lookup catch and log every failure, so a failed store is silent and a failed lookup looks
 * like an absent entry.
 */
package com.jetbrains.toolbox.keychain

import com.a.a.c.j.fR
import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.NodeSerializer
import com.jetbrains.toolbox.PlatformInfo
import com.jetbrains.toolbox.ToolboxPaths2
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.tinylog.a.W7

internal open class SecretKeychain {
    private val backend: Keychain = when {
        PlatformInfo.isWindows() -> WindowsKeychain()
        PlatformInfo.isMac() -> MacosKeychainBackend()
        PlatformInfo.isLinux() -> {
            val cacheRoot = ToolboxPaths2.getCacheRoot()
            val settingsFile = FileUtils.resolveChild(cacheRoot, STRINGS[3])
            // True only when the variable is set and equals the table entry. An unset variable
            // gives null, and null == true is false, so in that case only the Secret Service is
            // tried.
            val backendsPreference = System.getenv(STRINGS[8])?.equals(STRINGS[4]) == true
            if (backendsPreference) {
                selectAvailable(listOf(KWalletBackend(), SecretServiceBackend()), EncryptedSettingsStore<String, Any>(settingsFile))
            } else {
                selectAvailable(listOf(SecretServiceBackend()), EncryptedSettingsStore<String, Any>(settingsFile))
            }
        }
        else -> throw NotImplementedError(STRINGS[0] + STRINGS[13])
    }
    /**
     * Declared after backend, so it is still null while the backend initializer runs; nothing
     * reached from that initializer, including selectAvailable, may use it.
     */
    private val lock = ReentrantLock()

    /**
     * Returns the first backend, in list order, whose isAvailable returns true. A backend that
     * throws is logged and skipped like an unavailable one. When all fail, the fallback store is
     * returned after a log entry.
     */
    private fun selectAvailable(backends: List<Keychain>, fallbackStorage: Keychain): Keychain {
        backends.forEach {
            try {
                if (it.isAvailable()) {
                    return it
                }
            } catch (t: Throwable) {
                W7.i.c(t, STRINGS[1])
            }
        }

        W7.i.c(STRINGS[10])
        return fallbackStorage
    }

    /**
     * Stores the given secret for the given hidden settingName
     */
    open fun store(settingName: String, secretString: String) {
        // The lock serializes store and lookup calls on this instance, so backend calls never
        // overlap.
        lock.withLock {
            try {
                // The backend's first argument is a fixed table entry, and this method's
                // settingName becomes the backend key.
                backend.store(STRINGS[6], settingName, secretString)
            } catch (t: Throwable) {
                W7.i.d(t, STRINGS[12] + settingName + STRINGS[7])
            }
        }
    }

    fun store(settingName: String, props: fR) {
        // Serializes the node to a string and goes through the open store, so an override also
        // handles this path.
        store(settingName, NodeSerializer.serialize(props))
    }

    /**
     * Retrieves the secret keyed by the given hidden settingName
     *
     * @return an empty String when entry not found
     */
    open fun lookup(settingName: String): String {
        lock.withLock {
            return try {
                // A null from the backend and any thrown error both become an empty string, so
                // callers cannot tell a missing entry from a failed read.
                backend.lookup(STRINGS[5], settingName) ?: ""
            } catch (t: Throwable) {
                W7.i.b(t, STRINGS[9] + settingName + STRINGS[14] + t.message)
                ""
            }
        }
    }

    companion object {
        // Encoded string table, decoded once when the class is loaded
        private val STRINGS: Array<String> = loadStrings()

        @Suppress("UNCHECKED_CAST")
        private fun loadStrings(): Array<String> {
            // Seventeen slots are filled by the two readChunks calls below; the second call starts
            // at the index the first returns.
            val table = arrayOfNulls<String>(17)
            var index = 0
            index = readChunks(table, index, "", 33, 89)
            readChunks(table, index, "", 3, 103)
            return table as Array<String>
        }

        // Every chunk after the first is preceded by a char holding its length
        private fun readChunks(table: Array<String?>, start: Int, data: String, firstLength: Int, key: Int): Int {
            var index = start
            var partLength = firstLength
            var position = 0
            while (true) {
                // Chunk example: with firstLength 33 the first entry takes chars 0 to 32, and the
                // char at 33 holds the next chunk's length.
                table[index++] = decode(key, toChars(data.substring(position, position + partLength)))
                position += partLength
                if (position >= data.length) {
                    return index
                }
                partLength = data[position].code
                position++
            }
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // One-char chunks get an extra XOR with 0xf before decode.
                chars[0] = (chars[0].code xor 0xf).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 74
                    1 -> 31
                    2 -> 41
                    3 -> 15
                    4 -> 25
                    5 -> 90
                    else -> 15
                }
                // With key 89, char 0 is XORed with 89 xor 74 = 19; the mask repeats every 7
                // chars.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
