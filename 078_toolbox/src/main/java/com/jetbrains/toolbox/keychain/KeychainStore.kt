/*
 * Keeps string secrets in one credential backend chosen when the instance is built. Windows and
 * macOS get their native store, while Linux gets the first keychain that reports itself available
 * or else an encrypted settings file in the config directory; other platforms fail construction.
 * The base storePassword and loadPassword run under one lock and turn backend failures into log
 * entries rather than exceptions. Text for names, keys and logging is decoded from a table in the
 * companion.
 */
package com.jetbrains.toolbox.keychain

import com.a.a.c.j.fR
import com.jetbrains.toolbox.AppPaths
import com.jetbrains.toolbox.ConfigCodec
import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.PlatformInfo
import java.util.concurrent.locks.ReentrantLock
import org.tinylog.a.W7

/**
 * Stores secrets in the operating system's credential store.
 *
 * On Linux the available keychain backends are tried in order, with an encrypted settings file as the fallback;
 * KWallet is only considered when an environment variable has a specific value.
 */
open class KeychainStore {

    /**
     * This initializer runs during construction, so on Linux the backend objects are created and
     * probed once per instance, before any store or load.
     */
    private val backend: CredentialStore = when {
        PlatformInfo.isWindows -> WindowsCredentialStore()
        PlatformInfo.isMac     -> MacosKeychainBackend()
        PlatformInfo.isLinux   -> {
            val encryptedSettingsFile = FileUtils.resolve(AppPaths.getConfigDir(), strings[13])
            if (System.getenv(strings[16]) == strings[14]) {
                // KWallet is probed first, and libsecret only if KWallet reports it is not
                // available.
                pickAvailable(listOf(KWalletBackend(), LibSecretBackend()), EncryptedSettingsStore(encryptedSettingsFile))
            } else {
                pickAvailable(listOf(LibSecretBackend()), EncryptedSettingsStore(encryptedSettingsFile))
            }
        }
        else -> throw NotImplementedError(strings[2] + strings[3])
    }

    /**
     * Returns the first candidate whose isAvailable is true. A candidate that throws is logged and
     * skipped, just like one that returns false. Only when none qualifies is the fallback logged
     * and returned, and it is never probed.
     */
    private fun pickAvailable(candidates: List<CredentialStore>, fallback: CredentialStore): CredentialStore {
        for (b in candidates) {
            try {
                if (b.isAvailable()) return b
            } catch (t: Throwable) {
                W7.i.c(t, strings[5])
            }
        }
        W7.i.c(strings[11])
        return fallback
    }

    /**
     * Shared by storePassword and loadPassword so their backend calls on this instance do not
     * overlap.
     */
    private val lock: ReentrantLock = ReentrantLock()

    open fun storePassword(key: String, password: String) {
        lock.lock()
        try {
            try {
                // A write failure is logged with the key and swallowed, so callers get no signal
                // that the secret was not stored.
                backend.writePassword(strings[15], key, password)
            } catch (t: Throwable) {
                W7.i.d(t, strings[0] + key + strings[8])
            }
        } finally {
            lock.unlock()
        }
    }

    /** Stores [params] in its encoded string form. */
    fun storeSecret(key: String, params: fR) {
        // Encoding happens before locking, and the encoded string goes through storePassword, so
        // it gets the same locking and error handling.
        storePassword(key, ConfigCodec.encodeToString(params))
    }

    open fun loadPassword(key: String): String {
        lock.lock()
        return try {
            // A missing entry and a failed read both yield the empty string, so callers cannot
            // tell them apart.
            backend.readPassword(strings[7], key) ?: ""
        } catch (t: Throwable) {
            W7.i.b(t, strings[6] + key + strings[4] + t.message)
            ""
        } finally {
            // The lock is released after the return value is computed, on the error path as well.
            lock.unlock()
        }
    }

    companion object {
        private val strings: Array<String>

        init {
            val table = arrayOfNulls<String>(17)
            // The second pass starts at the slot the first returned; together they must fill all
            // 17 slots for the cast below to hold.
            val next = decodeChunks("", 20, 70, table, 0)
            decodeChunks("", 7, 43, table, next)
            @Suppress("UNCHECKED_CAST")
            strings = table as Array<String>
        }

        /**
         * Decodes the length-prefixed chunks of [source] into [table] starting at [start];
         * the first chunk has no prefix and is [firstLength] long. Returns the next free slot.
         */
        private fun decodeChunks(source: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
            var count = start
            var chunkLength = firstLength
            var pos = -1
            while (true) {
                pos++
                table[count++] = decryptString(key, unmaskShort(source.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos >= source.length) return count
                chunkLength = source[pos].code
            }
        }

        private fun unmaskShort(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // A single-char chunk gets one more XOR, with 0x3e, before the per-char pass.
                chars[0] = (chars[0].code xor 0x3e).toChar()
            }
            return chars
        }

        private fun decryptString(key: Int, chars: CharArray): String {
            var next: Int
            val length = chars.size
            var index = 0
            while (length > index) {
                val c = chars[index]
                val slot = index % 7
                val mask =
                    if (slot == 0) 35 else if (slot == 1) 73 else if (slot == 2) 25 else if (slot == 3) 6 else if (slot == 4) 54 else if (slot == 5) 51 else 62
                next = index + 1
                // The 7-entry mask repeats by index, so index 9 uses slot 2, and its mask 25 is
                // combined with key and the char.
                chars[index] = (key xor mask xor c.code).toChar()
                index = next
            }
            return String(chars).intern()
        }
    }
}
