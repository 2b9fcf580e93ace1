/*
 * Gives the rest of the app one password store and serializes every read and write through a
 * single lock. Each instance picks its backend when it is constructed. Windows and macOS get fixed
 * backends. On Linux, an environment variable decides whether KWallet is tried before Secret
 * Service, and an encrypted settings file in the config directory serves as the fallback. Backend
 * failures are logged and swallowed: a failed store does nothing, and a failed load returns an
 * empty string.
 */
package com.jetbrains.toolbox.keychain

import com.a.a.c.j.fR
import com.jetbrains.toolbox.AppPaths
import com.jetbrains.toolbox.FileCopier
import com.jetbrains.toolbox.PlatformInfo
import com.jetbrains.toolbox.TreeSerializer
import java.util.concurrent.locks.ReentrantLock
import kotlin.bR
import kotlin.concurrent.withLock
import org.tinylog.a.W7

open class KeychainStore {

    /**
     * Runs during construction, so on an unsupported OS the exception from selectBackend makes
     * creating the store fail.
     */
    private val backend: KeychainBackend = selectBackend()
    /**
     * It is held across each backend call, so concurrent stores and loads on one instance run one
     * at a time.
     */
    private val lock = ReentrantLock()

    open fun storePassword(path: String, password: String): Unit = lock.withLock {
        try {
            // The scope is a fixed table entry, and path is used as the entry key.
            backend.storePassword(strings[16], path, password)
        } catch (t: Throwable) {
            W7.i.d(t, "${strings[15]}$path${strings[6]}")
        }
    }

    /**
     * The credentials are serialized to a string and routed through the open overload, so a
     * subclass override of storePassword also covers this path.
     */
    fun storePassword(path: String, credentials: fR) =
        storePassword(path, TreeSerializer.writeString(credentials))

    open fun loadPassword(path: String): String = lock.withLock {
        try {
            // A missing entry and a failed lookup both yield "", so callers cannot tell the two
            // apart.
            backend.lookupPassword(strings[10], path) ?: ""
        } catch (t: Throwable) {
            W7.i.b(t, "${strings[1]}$path${strings[5]}${t.message}")
            ""
        }
    }

    companion object {
        // Strings are kept encoded and decoded once when the class is loaded.
        private val strings: Array<String> = decodeStrings()

        private fun selectBackend(): KeychainBackend = when {
            PlatformInfo.isWindows -> WindowsCredentialStore()

            PlatformInfo.isMac -> MacosKeychainBackend()

            PlatformInfo.isLinux -> {
                val keyFile = FileCopier.resolve(AppPaths.configDir, strings[8])
                // KWallet is tried first only when the variable equals the expected value;
                // otherwise Secret Service is the only candidate.
                if (System.getenv(strings[13]) == strings[7]) {
                    firstAvailable(listOf(KWalletBackend(), SecretServiceBackend()), EncryptedSettings(keyFile))
                } else {
                    firstAvailable(listOf(SecretServiceBackend()), EncryptedSettings(keyFile))
                }
            }

            else -> throw bR(strings[11] + strings[0])
        }

        /**
         * Candidates are checked in list order and the first available one wins. An exception from
         * isAvailable is logged and treated as unavailable. The fallback is returned without any
         * check of its own.
         */
        private fun firstAvailable(candidates: List<KeychainBackend>, fallback: KeychainBackend): KeychainBackend {
            for (candidate in candidates) {
                try {
                    if (candidate.isAvailable()) {
                        return candidate
                    }
                } catch (t: Throwable) {
                    W7.i.c(t, strings[12])
                }
            }

            // Logged only when no candidate was available.
            W7.i.c(strings[9])
            return fallback
        }

        private fun decodeStrings(): Array<String> {
            val table = arrayOfNulls<String>(17)
            val count = decodeBlock("", 10, 50, table, 0)
            decodeBlock("", 20, 23, table, count)
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        // Each entry is preceded by its length, except the first one of a block.
        private fun decodeBlock(block: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var index = 0
            while (true) {
                // Each entry is decoded and stored at the next slot; the return value is the slot
                // after the last one written.
                table[count++] = decode(key, mask(block.substring(index, index + length)))
                index += length
                if (index >= block.length) {
                    return count
                }
                length = block[index].toInt()
                index++
            }
        }

        private fun mask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // Only single-character entries get this extra xor.
                chars[0] = (chars[0].toInt() xor 0x56).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 74
                    1 -> 66
                    2 -> 23
                    3 -> 60
                    4 -> 49
                    5 -> 63
                    else -> 86
                }
                // For key 50 at position 0 the salt is 74, so the char is xored with 50 xor 74 =
                // 120.
                chars[i] = (chars[i].toInt() xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
