/*
 * Migrates stored account tokens on Windows from the deprecated keychain backend into the current
 * keychain, once per storage. rewriteTokens walks every provider's accounts and copies each token,
 * plus one further fixed entry, through rewriteToken. It then sets a storage flag so later calls
 * return at once. The companion object fills a shared string table used for log text and the fixed
 * entry, and it holds a shared handler array read by the instance.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.ApplicationHandler
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.accounts.AccountProvider
import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.settings.StorageManager
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger

// Moves account tokens from the deprecated Windows keychain entries into the current keychain
// and records in storage that this has been done.
class WindowsKeychainFixer(
    private val storageManager: StorageManager,
    private val deprecatedKeychain: DeprecatedWindowsKeychainBackend = DeprecatedWindowsKeychainBackend(),
    private val currentKeychain: Keychain
) {

    /**
     * If the shared handler array is unset when an instance is created, ApplicationHandler is
     * asked to install a five-slot array of nulls.
     */
    init {
        if (handlers == null) {
            ApplicationHandler.setHandlers(arrayOfNulls(5))
        }
    }

    /**
     * Returns without work on non-Windows systems or once the storage flag is set. Otherwise it
     * rewrites each account's token and then the fixed entry, and records the flag.
     */
    fun rewriteTokens(providers: List<AccountProvider<*, *>>) {
        val currentHandlers = handlers
        if (!OS.isWindows || storageManager.storage.value.addedServiceNameToAccountTokens) {
            return
        }

        // An empty provider list returns before the flag is set, so the migration, including the
        // fixed entry, is attempted again on the next call.
        if (providers.isEmpty()) {
            return
        }

        for (provider in providers) {
            for (account in provider.accounts.value) {

                // Space accounts were keyed by username in the deprecated backend, while every
                // account is written to the current keychain under its id.
                val oldId = if (account is SpaceAccount) {
                    account.username
                } else {
                    account.id
                }

                Logger.debug(strings[7] + oldId)
                rewriteToken(
                    serviceName = provider.providerName(),
                    id = account.id,
                    oldId = oldId
                )
                // When the handler array read at the start is null, only the first account of the
                // first provider is processed before both loops stop.
                if (currentHandlers == null) {
                    break
                }
            }
            if (currentHandlers == null) {
                break
            }
        }
        // Migrates one more entry whose service name and both ids come from the decoded string
        // table rather than from a provider.
        rewriteToken(serviceName = strings[9], id = strings[6], oldId = strings[10])

        // The flag is set even when some rewriteToken calls only logged a warning. Only an
        // exception thrown earlier leaves it unset.
        storageManager.storage.update {
            it.copy(addedServiceNameToAccountTokens = true)
        }

        Logger.info(strings[3])
    }

    /**
     * Copies the deprecated token, if one exists, into the current keychain under the new id. The
     * old entry is then overwritten with an empty string, not removed.
     */
    private fun rewriteToken(serviceName: String, id: String, oldId: String) {
        val passwordDeprecated = deprecatedKeychain.getPasswordDeprecated(serviceName, oldId)
        if (passwordDeprecated != null) {
            currentKeychain.writeToKeychain(id, passwordDeprecated, serviceName)
        }
        // Keep the deprecated entry unless the token is now readable from the current keychain
        if (currentKeychain.fetchFromKeychain(id, serviceName) == null) {
            Logger.warn(strings[5] + id + strings[8])
            return
        }
        deprecatedKeychain.setPasswordDeprecated(serviceName, oldId, "")
    }

    companion object {
        @JvmStatic
        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 44
                    1 -> 69
                    2 -> 27
                    3 -> 55
                    4 -> 113
                    5 -> 113
                    else -> 115
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

        @JvmStatic
        private fun prepareChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x73).toChar()
            }
            return chars
        }

        /**
         * Backing field shared by every instance through the handlers getter and setHandlers.
         */
        private var handlerArray: Array<ApplicationHandler?>? = null

        private val strings: Array<String>

        @get:JvmName(name = "getHandlers")
        @JvmStatic val handlers: Array<ApplicationHandler?>?
            get() = handlerArray;

        @JvmName(name = "setHandlers")
        @JvmStatic fun setHandlers(newHandler: Array<ApplicationHandler?>?) {
            handlerArray = newHandler;
        }

        /**
         * Each encoded segment is preceded by one character whose code gives the segment length.
         * The first block is decoded with key 92 and the second with key 43. Every decoded segment
         * goes into the next slot of out.
         */
        init {
            val out = arrayOfNulls<String>(11)
            var count = 0
            var s = ""
            var length = "".length
            var c = '\u000f'.code
            val newHandlers = arrayOfNulls<ApplicationHandler>(3)
            var pos = -1
            WindowsKeychainFixer.setHandlers(newHandlers)
            // The string table is stored in two encoded blocks, each decoded with its own key
            table@ while (true) {
                var key = 92
                pos++
                var part = s.substring(pos, pos + c)
                var secondBlock = false
                while (true) {
                    out[count++] = decodeString(key, prepareChars(part))
                    pos += c
                    if (pos < length) {
                        c = s[pos].code
                        if (!secondBlock) {
                            continue@table
                        }
                    } else if (secondBlock) {
                        break@table
                    } else {
                        s = ""
                        length = "".length
                        c = '\u0007'.code
                        pos = -1
                    }
                    key = 43
                    pos++
                    part = s.substring(pos, pos + c)
                    secondBlock = true
                }
            }
            // The cast relies on all eleven slots having been filled by the loop above.
            strings = out as Array<String>
        }
    }

}
