/*
 * Implements the keychain backend on top of a KWallet remote object reached over D-Bus. Each read
 * of the kwallet property builds a fresh proxy. It tries one service and object-path pair and
 * falls back to a second pair if the first throws. isAvailable only reports whether that lookup
 * succeeds. store and lookup both open the network wallet with their first argument as the folder,
 * then write or read a password through the returned handle.
 */
package com.jetbrains.toolbox.keychain

import org.freedesktop.dbus.DBusConnection
import org.tinylog.a.W8

class KWalletBackend : KeychainBackend {
    /**
     * The getter has no backing field, so every read connects and probes again, and store reads it
     * three times.
     */
    private val kwallet: KWallet
        get() {
            var result: KWallet
            try {
                result = openWallet(Companion.literals[6], Companion.literals[2])
            } catch (err: Throwable) {
                // The second pair is tried only after the first throws; if it throws too, the
                // error leaves the getter, and isAvailable turns that into false.
                result = openWallet(Companion.literals[5], Companion.literals[1])
            }
            return result
        }

    override fun isAvailable(): Boolean {
        try {
            // This is read only for its side effect: the getter throws when neither remote object
            // answers.
            kwallet

            return true
        } catch (err: Throwable) {
            return false
        }
    }

    override fun store(entry: String, account: String, secret: String) {
        val handle = kwallet.open(kwallet.networkWallet(), 0, entry)
        kwallet.writePassword(handle, entry, account, secret, entry)
    }

    override fun lookup(account: String, entry: String): String? {
        // The first parameter names the folder in both store and lookup, so the calls line up even
        // though the parameter names differ.
        val handle = kwallet.open(kwallet.networkWallet(), 0, account)
        return kwallet.readPassword(handle, account, entry, account)
    }

    private fun openWallet(service: String, objectPath: String): KWallet {
        val bus = DBusConnection.getConnection(1)
        val wallet = bus.getRemoteObject(service, objectPath, KWallet::class.java) as KWallet
        // This makes a real call through the proxy, so an unreachable service throws here and
        // triggers the fallback in the getter.
        wallet.networkWallet()

        W8.i.b(Companion.literals[3] + service)
        return wallet
    }

    companion object {
        private val literals: Array<String> = loadStrings()

        /**
         * Fills 11 slots. Each piece's characters are XORed with a mask picked by index % 7,
         * combined with the block key, and a single-character piece first gets an extra XOR with
         * 101.
         */
        private fun loadStrings(): Array<String> {
            val strings = arrayOfNulls<String>(11)
            val decodeChars: (String) -> CharArray = { str ->
                val chars = str.toCharArray()
                if (chars.size < 2) {
                    chars[0] = (chars[0].toInt() xor 101).toChar()
                }
                chars
            }
            val decrypt: (Int, CharArray) -> String = { key, chars ->
                for (index in chars.indices) {
                    var mask: Int
                    when (index % 7) {
                        0 -> mask = 85
                        1 -> mask = 24
                        2 -> mask = 93
                        3 -> mask = 126
                        4 -> mask = 117
                        5 -> mask = 85
                        else -> mask = 101
                    }
                    // For example, at index 8 in the first block, 8 % 7 = 1 gives mask 24, and 24
                    // xor 108 = 116 is XORed into that character.
                    chars[index] = (chars[index].toInt() xor (mask xor key)).toChar()
                }
                String(chars).intern()
            }
            // Two encoded blocks; every entry after the first of a block is prefixed by its length.
            var str = ""
            var strLen = str.length
            var c = 6
            var i = -1
            var key = 108
            var count = 0
            var lastBlock = false
            while (true) {
                i++
                strings[count++] = decrypt(key, decodeChars(str.substring(i, i + c)))
                i += c
                if (i < strLen) {
                    // The character after a piece holds the next piece's length, and the i++ at
                    // the top of the loop steps over it.
                    c = str[i].toInt()
                    continue
                }
                if (lastBlock) break
                str = ""
                strLen = str.length
                // The second block restarts with its own first-piece length and key, and lastBlock
                // ends the loop once it runs out.
                c = 7
                i = -1
                key = 54
                lastBlock = true
            }
            @Suppress("UNCHECKED_CAST")
            return strings as Array<String>
        }
    }
}
