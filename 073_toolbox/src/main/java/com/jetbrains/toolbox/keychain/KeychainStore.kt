/*
 * Picks one password backend per instance during construction and sends every read and write
 * through it. Windows and macOS get fixed stores. Linux tries candidate backends in order and
 * falls back to a file store in the roaming directory. A single `ReentrantLock` per instance
 * serialises stores and loads. Backend failures are logged and swallowed: a store returns
 * normally, and a load yields an empty string. `storeJsonPassword` turns the object into JSON text
 * and then follows the normal store path.
 */
package com.jetbrains.toolbox.keychain

import c.b.e.JsonObject
import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.JsonParser
import com.jetbrains.toolbox.PlatformInfo
import com.jetbrains.toolbox.ToolboxPaths
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.tinylog.b.VX

open class KeychainStore {

    /**
     * This is evaluated while the instance is built, so on an unsupported platform the constructor
     * itself throws `NotImplementedError`.
     */
    private val backend: PasswordBackend = when {
        PlatformInfo.isWindows() -> WindowsCredentialStore()
        PlatformInfo.isMac() -> MacosKeychainBackend()
        PlatformInfo.isLinux() -> {
            val fallbackFile = FileUtils.resolve(ToolboxPaths.instance.roamingDir, strings[11])
            // If this environment variable equals the table entry, KWallet is tried before Secret
            // Service. Otherwise only Secret Service is tried. Either way, the file store is the
            // fallback.
            val kwalletFirst = System.getenv(strings[16]) == strings[12]

            if (kwalletFirst) {
                val candidates = listOf<PasswordBackend>(KWalletBackend(), SecretServiceBackend())
                pickBackend(candidates, FileCredentialStore(fallbackFile))
            } else {
                val candidates = listOf<PasswordBackend>(SecretServiceBackend())
                pickBackend(candidates, FileCredentialStore(fallbackFile))
            }
        }

        else -> {
            throw NotImplementedError(strings[14] + strings[5])
        }
    }

    private val lock: ReentrantLock = ReentrantLock()

    /**
     * Returns the first candidate whose `isAvailable` is true. An exception from the probe is
     * logged and treated as unavailable. `i` is 95 while the shared Secret Service state is 0,
     * which lets every candidate be tried. With any other state `i` is 0, so the loop stops after
     * the first candidate whatever its result.
     */
    private fun pickBackend(
        candidates: List<PasswordBackend>,
        fallback: PasswordBackend
    ): PasswordBackend {
        var i = SecretServiceBackend.computeCode()

        for (candidate in candidates) {
            try {
                if (candidate.isAvailable()) {
                    return candidate
                }
            } catch (e: Throwable) {
                VX.j.c(e, strings[8])
            }
            if (i == 0) {
                break
            }
        }
        // Reached only when no candidate was returned. The choice is logged before the file store
        // is used.
        VX.j.c(strings[1])
        return fallback
    }

    open fun storePassword(name: String, password: String) {
        // The lock is held across the whole backend call, so concurrent stores and loads on this
        // instance never overlap.
        lock.withLock {
            try {
                backend.writePassword2(strings[15], name, password)
            } catch (e: Throwable) {
                // The exception is logged together with the entry name and not rethrown, so
                // callers cannot detect a failed store.
                VX.j.d(e, strings[0] + name + strings[10])
            }
        }
    }

    fun storeJsonPassword(name: String, jsonObject: JsonObject) {
        storePassword(name, JsonParser.toJsonText(jsonObject))
    }

    open fun loadPassword(name: String): String {
        return lock.withLock {
            try {
                // A `null` from the backend and a thrown error both become an empty string, so
                // callers cannot tell a missing entry from a failure.
                backend.readPassword2(strings[2], name) ?: ""
            } catch (e: Throwable) {
                VX.j.b(e, strings[6] + name + strings[13] + e.message)
                ""
            }
        }
    }

    companion object EmptyHolder {
        private val strings: Array<String> = decodeStrings()

        // Decodes the obfuscated string table, read in two parts of length-prefixed chunks.
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            // There are 17 slots. The first part starts with a chunk length of 20 and key 72. The
            // second part starts with length 7 and key 13.
            val result = arrayOfNulls<String>(17)
            var index = 0
            var data = ""
            var length = data.length
            var chunkLength = 20
            var offset = -1
            var key = 72
            var lastPart = false
            while (true) {
                offset++
                result[index++] = unmask(key, flipSingle(data.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = data[offset].code
                    continue
                }
                if (lastPart) {
                    break
                }
                data = ""
                length = data.length
                chunkLength = 7
                offset = -1
                key = 13
                lastPart = true
            }
            return result as Array<String>
        }

        private fun flipSingle(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x11).toChar()
            }
            return chars
        }

        /**
         * For example, position 0 with key 72 uses mask 56, so the character is XORed with 72 xor
         * 56 = 112.
         */
        private fun unmask(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 56
                    1 -> 109
                    2 -> 88
                    3 -> 6
                    4 -> 53
                    5 -> 84
                    else -> 17
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
