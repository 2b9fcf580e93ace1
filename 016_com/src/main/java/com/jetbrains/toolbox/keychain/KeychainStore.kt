/*
 * Serialises access to one platform-specific secret backend, chosen when the instance is built.
 * Windows and macOS get a fixed native backend. On Linux a backend is picked from candidates by
 * availability, with an encrypted settings file under the app data directory as the fallback. Any
 * other platform makes construction throw. store and lookup take a shared ReentrantLock, pass a
 * constant from the table as the backend's first argument, and log backend exceptions instead of
 * rethrowing them.
 */
package com.jetbrains.toolbox.keychain

import com.a.a.c.j.fR
import com.jetbrains.toolbox.AppPaths
import com.jetbrains.toolbox.JsonSerializer
import com.jetbrains.toolbox.PlatformInfo
import com.jetbrains.toolbox.resolveChild
import java.util.concurrent.locks.ReentrantLock
import kotlin.bR
import org.tinylog.a.W8

open class KeychainStore {
    /**
     * The lock makes concurrent store and lookup calls on one instance run one at a time against
     * the backend.
     */
    private val lock = ReentrantLock()
    /**
     * The backend is chosen once per instance, in the initializer, and an unsupported OS makes the
     * constructor throw.
     */
    private val backend: KeychainBackend = if (PlatformInfo.isWindows()) {
        WindowsCredentialStore()
    } else if (PlatformInfo.isMac()) {
        MacosKeychainBackend()
    } else if (!PlatformInfo.isLinux()) {
        throw bR(Companion.literals[6] + Companion.literals[3])
    } else {
        val settingsFile = AppPaths.appDataDir.resolveChild(Companion.literals[7])
        // When the environment variable equals the expected constant, KWallet is tried before
        // Secret Service; otherwise only Secret Service is a candidate.
        if (System.getenv(Companion.literals[1]) == Companion.literals[13]) {
            selectBackend(listOf(KWalletBackend(), SecretServiceBackend()), EncryptedSettingsStore(settingsFile))
        } else {
            selectBackend(listOf(SecretServiceBackend()), EncryptedSettingsStore(settingsFile))
        }
    }

    open fun store(entry: String, secret: String) {
        this.lock.lock()
        try {
            this.backend.store(Companion.literals[10], entry, secret)
        } catch (err: Throwable) {
            // The failure is logged and dropped, so the caller cannot tell that the secret was not
            // saved.
            W8.i.d(err, Companion.literals[2] + entry + Companion.literals[4])
        } finally {
            this.lock.unlock()
        }
    }

    fun storeResult(entry: String, result: fR) {
        // The result is written as compact JSON and then goes through store, including its locking
        // and error logging.
        store(entry, JsonSerializer.writeCompact(result))
    }

    open fun lookup(entry: String): String {
        this.lock.lock()
        // lock() is taken before the try, so the finally only releases a lock this thread actually
        // holds.
        return try {
            // A null from the backend and a caught error both come back as an empty string, so
            // callers cannot tell a missing entry from a failed read.
            this.backend.lookup(Companion.literals[11], entry) ?: ""
        } catch (err: Throwable) {
            W8.i.b(err, Companion.literals[12] + entry + Companion.literals[16] + err.message)
            ""
        } finally {
            this.lock.unlock()
        }
    }

    // Returns the first available candidate, otherwise the fallback store.
    private fun selectBackend(candidates: List<KeychainBackend>, fallbackStore: KeychainBackend): KeychainBackend {
        // The flag is read once. When it is off, only the first candidate is tried: with KWallet
        // unavailable, selection goes straight to the encrypted file store without trying Secret
        // Service.
        val enabled = SecretServiceBackend.isEnabled
        for (candidate in candidates) {
            try {
                if (candidate.isAvailable()) {
                    return candidate
                }
            } catch (err: Throwable) {
                // An exception from isAvailable counts as unavailable, so construction still
                // succeeds.
                W8.i.c(err, Companion.literals[14])
            }
            if (!enabled) break
        }
        W8.i.c(Companion.literals[8])
        return fallbackStore
    }

    companion object {
        private val literals: Array<String> = loadStrings()

        /**
         * Uses the same scheme as the other tables, with its own masks and keys, and fills 17
         * slots; single-character pieces get an extra XOR with 9.
         */
        private fun loadStrings(): Array<String> {
            val strings = arrayOfNulls<String>(17)
            val decodeChars: (String) -> CharArray = { str ->
                val chars = str.toCharArray()
                if (chars.size < 2) {
                    chars[0] = (chars[0].toInt() xor 9).toChar()
                }
                chars
            }
            val decrypt: (Int, CharArray) -> String = { key, chars ->
                for (index in chars.indices) {
                    var mask: Int
                    when (index % 7) {
                        0 -> mask = 77
                        1 -> mask = 121
                        2 -> mask = 81
                        3 -> mask = 18
                        4 -> mask = 33
                        5 -> mask = 33
                        else -> mask = 9
                    }
                    // For example, at index 2 in the first block, mask 81 xor key 110 = 63 is
                    // XORed into the character.
                    chars[index] = (chars[index].toInt() xor (mask xor key)).toChar()
                }
                String(chars).intern()
            }
            // Two encoded blocks; every entry after the first of a block is prefixed by its length.
            var str = ""
            var strLen = str.length
            var c = 3
            var i = -1
            var key = 110
            var count = 0
            var lastBlock = false
            while (true) {
                i++
                strings[count++] = decrypt(key, decodeChars(str.substring(i, i + c)))
                i += c
                if (i < strLen) {
                    // This reads the length of the next piece, which sits right after the current
                    // one.
                    c = str[i].toInt()
                    continue
                }
                if (lastBlock) break
                str = ""
                strLen = str.length
                c = 6
                i = -1
                key = 80
                lastBlock = true
            }
            @Suppress("UNCHECKED_CAST")
            return strings as Array<String>
        }
    }
}
