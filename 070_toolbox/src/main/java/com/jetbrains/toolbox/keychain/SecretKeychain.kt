/*
 * Chooses one credential store for the current operating system and offers locked,
 * failure-tolerant password storage and lookup on top of it. The backend is fixed once in init:
 * Windows and macOS get their own stores, Linux tries candidate backends in order and falls back
 * to a file-based keychain, and any other system makes construction throw. storePassword and
 * lookupPassword share one ReentrantLock, so calls from different threads reach the backend one at
 * a time. Backend errors are never rethrown: a failed store is logged, and a failed lookup yields
 * null.
 */
package com.jetbrains.toolbox.keychain

import c.b.e.JsonObject
import com.jetbrains.toolbox.JsonUtil
import com.jetbrains.toolbox.PlatformInfo
import com.jetbrains.toolbox.ToolboxPaths
import com.jetbrains.toolbox.resolveFile
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.tinylog.kotlin.Logger

open class SecretKeychain {
    private val backend: CredentialStore
    private val mutex = ReentrantLock()

    init {
        // Returns the first candidate whose isAvailable returns true, and a check that throws
        // counts as unavailable. If no candidate qualifies, the file backend is returned, so the
        // result is never null.
        fun selectBackend(backends: List<CredentialStore>, fileBackend: CredentialStore): CredentialStore {
            return backends.firstOrNull {
                try {
                    it.isAvailable()
                } catch (e: Throwable) {
                    Logger.c(e, strings[0])
                    false
                }
            } ?: run {
                Logger.b(strings[9])
                fileBackend
            }
        }

        backend = if (PlatformInfo.isWindowsOs()) {
            WindowsCredentialStore()
        } else if (PlatformInfo.isMacOs()) {
            MacosKeychainBackend()
        } else if (PlatformInfo.isLinuxOs()) {
            val tbHome = ToolboxPaths.getLocalDataDir()
            val secureFile = tbHome.resolveFile(strings[6])

            // The environment variable check decides whether KWallet is tried ahead of the Secret
            // Service. Otherwise the Secret Service is the only candidate. Both branches share the
            // same fallback file under the local data directory.
            if (System.getenv(strings[10]) == strings[7]) {
                selectBackend(listOf(KWalletBackend(), SecretServiceBackend()), FileKeychain(secureFile))
            } else {
                selectBackend(listOf(SecretServiceBackend()), FileKeychain(secureFile))
            }
        } else {
            throw NotImplementedError(strings[5] + strings[1])
        }
    }

    /**
     * The lock is reentrant, so a caller that already holds it can still store. Exceptions are
     * caught inside the lock and logged with the key, and the caller gets no signal that the store
     * failed.
     */
    open fun storePassword(key: String, value: String) = mutex.withLock {
        try {
            backend.setPassword(strings[8], key, value)
        } catch (e: Throwable) {
            Logger.error(e, strings[12] + key + strings[4])
        }
    }

    /**
     * Serialises the object to a JSON string and stores it through storePassword, so it takes the
     * same lock and gets the same error handling.
     */
    fun storeJsonSecret(key: String, value: JsonObject) = run {
        storePassword(key, JsonUtil.toJsonString(value))
    }

    /**
     * Returns the backend's value, which may itself be null when no entry exists. It also returns
     * null whenever the backend throws.
     */
    open fun lookupPassword(key: String): String? = mutex.withLock {
        try {
            backend.getPassword(strings[11], key)
        } catch (e: Throwable) {
            Logger.b(e, strings[2] + key + strings[16] + e.message)
            null
        }
    }

    companion object {
        // Strings are kept scrambled and decoded once when the class is initialised.
        private val strings: Array<String> = decodeStrings()

        private fun decodeStrings(): Array<String> {
            val table = arrayOfNulls<String>(17)
            var count = 0
            var data = ""
            var chunk = 44
            var pos = -1
            while (true) {
                pos++
                table[count++] = decode(20, prepare(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= data.length) break
                chunk = data[pos].code
            }
            data = ""
            chunk = 6
            pos = -1
            while (true) {
                pos++
                table[count++] = decode(74, prepare(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= data.length) break
                chunk = data[pos].code
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            // A one-character segment has its character XORed with 0x43 before the shared decode
            // step. Longer segments go to decode unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x43).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 16
                    1 -> 89
                    2 -> 3
                    3 -> 15
                    4 -> 95
                    5 -> 81
                    else -> 67
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

}
