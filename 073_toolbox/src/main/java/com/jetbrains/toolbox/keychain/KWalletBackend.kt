/*
 * Stores and reads passwords in a wallet service reached as a remote `KWallet` object on the D-Bus
 * session bus. Each wallet operation calls `getWallet`, which connects again, tries one interface
 * and path pair, and falls back to a second pair. `openWallet` calls `networkWallet()` at once, so
 * an unreachable service fails while it is being looked up rather than later. Reads and writes
 * first open a handle on the network wallet, then use that handle.
 */
package com.jetbrains.toolbox.keychain

import org.freedesktop.dbus.DBusConnection
import org.tinylog.b.VX

class KWalletBackend : PasswordBackend {

    /**
     * True only if `getWallet` returns. Any `Throwable` from either lookup attempt counts as
     * unavailable.
     */
    override fun isAvailable(): Boolean {
        return try {
            getWallet()
            true
        } catch (e: Throwable) {
            false
        }
    }

    override fun readPassword2(
        service: String,
        account: String
    ): String? {
        // `getWallet()` runs three times here and on the next line, and each run makes its own
        // connection and probe. `service` is the last `open` argument and also both the first and
        // the last string passed to `readPassword`. Errors propagate to the caller.
        val handle = getWallet().open(getWallet().networkWallet(), 0, service)
        return getWallet().readPassword(handle, service, account, service)
    }

    override fun writePassword2(
        service: String,
        account: String,
        password: String
    ) {
        val handle = getWallet().open(getWallet().networkWallet(), 0, service)
        getWallet().writePassword(handle, service, account, password, service)
    }

    /**
     * Table entries 7 and 4 are the first interface and path. Any failure retries with entries 6
     * and 1, and an error from that second attempt reaches the caller.
     */
    private fun getWallet(): KWallet {
        return try {
            openWallet(strings[7], strings[4])
        } catch (e: Throwable) {
            openWallet(strings[6], strings[1])
        }
    }

    private fun openWallet(iface: String, path: String): KWallet {
        val wallet = DBusConnection.getConnection(DBusConnection.SESSION)
            .getRemoteObject(iface, path, KWallet::class.java)
        // This round trip makes a missing service throw inside `getWallet`'s try block. The log
        // line only runs after it succeeds.
        wallet.networkWallet()
        VX.j.b(strings[2] + iface)
        return wallet
    }

    companion object WalletHolder {
        private val strings: Array<String> = decodeStrings()

        // Decodes the obfuscated string table, read in two parts of length-prefixed chunks.
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(11)
            var index = 0
            var data = ""
            var length = data.length
            var chunkLength = 7
            var offset = -1
            var key = 89
            var lastPart = false
            // Every chunk begins one character past `offset`. The first length is fixed, and each
            // later length is the character just before its chunk. When the first part runs out,
            // the loop switches to the second part with a new key, then stops after that part.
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
                key = 99
                lastPart = true
            }
            return result as Array<String>
        }

        private fun flipSingle(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x18).toChar()
            }
            return chars
        }

        /**
         * Position `i` is XORed with `key` XOR a mask that repeats every 7 positions. For example,
         * position 8 with key 89 uses mask 114, so the character is XORed with 89 xor 114 = 43.
         * Interning makes equal results share one instance.
         */
        private fun unmask(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 116
                    1 -> 114
                    2 -> 28
                    3 -> 65
                    4 -> 43
                    5 -> 1
                    else -> 24
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
