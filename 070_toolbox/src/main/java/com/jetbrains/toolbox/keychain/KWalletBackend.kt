/*
 * Reads and writes passwords in KWallet over the D-Bus session bus, as one implementation of
 * CredentialStore. Every use of the wallet property reconnects. It tries one bus name and object
 * path from the decoded string table, and falls back to a second pair if the first fails.
 * isAvailable turns any connection failure into false, while getPassword and setPassword let it
 * propagate to their caller. Each read or write first opens the network wallet to get a handle,
 * then passes that handle to the read or write call.
 */
package com.jetbrains.toolbox.keychain

import org.freedesktop.dbus.DBusConnection
import org.tinylog.kotlin.Logger

/**
 * This implementation uses DBus library to communicate with the KWallet service.
 */
class KWalletBackend : CredentialStore {
    override fun isAvailable(): Boolean = try {
        wallet
        true
    } catch (e: Throwable) {
        false
    }

    override fun getPassword(service: String, account: String): String? {
        val handle = wallet.open(wallet.networkWallet(), 0x0, service)
        return wallet.readPassword(handle, service, account, service)
    }

    override fun setPassword(service: String, account: String, password: String) {
        val handle = wallet.open(wallet.networkWallet(), 0x0, service)
        wallet.writePassword(handle, service, account, password, service)
    }

    /**
     * Custom getter with no backing field, so each access builds a fresh proxy, and getPassword
     * and setPassword each access it three times. If both name and path pairs fail, the second
     * exception escapes the getter.
     */
    private val wallet: KWallet
        get() = try {
            connectWallet(strings[8], strings[2])
        } catch (e: Throwable) {
            connectWallet(strings[9], strings[5])
        }

    private fun connectWallet(name: String, path: String): KWallet {
        val conn = DBusConnection.getConnection(DBusConnection.SESSION)
            .getRemoteObject(name, path, KWallet::class.java) as KWallet

        // Called only to force a round trip, so a missing or unreachable service throws here
        // instead of at the first real read or write.
        conn.networkWallet()
        Logger.info(strings[4] + name)
        return conn
    }

    companion object {
        // Strings are kept scrambled and decoded once when the class is initialised.
        private val strings: Array<String> = decodeStrings()

        private fun decodeStrings(): Array<String> {
            val table = arrayOfNulls<String>(11)
            var count = 0
            var data = ""
            var chunk = 6
            var pos = -1
            while (true) {
                // Segments are laid out as a length character followed by that many characters.
                // pos steps over the length character, and the code of the character after a
                // segment becomes the next chunk size.
                pos++
                table[count++] = decode(115, prepare(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= data.length) break
                chunk = data[pos].code
            }
            data = ""
            chunk = 17
            pos = -1
            while (true) {
                pos++
                table[count++] = decode(94, prepare(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= data.length) break
                chunk = data[pos].code
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x33).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 104
                    1 -> 3
                    2 -> 92
                    3 -> 74
                    4 -> 63
                    5 -> 51
                    else -> 51
                }
                // Each character is XORed with key xor mask. For index 0 and key 115 the effective
                // mask is 115 xor 104 = 27, and index 7 wraps back to mask 104. Applying the same
                // step twice restores the input.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
