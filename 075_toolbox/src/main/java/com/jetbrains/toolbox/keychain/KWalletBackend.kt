/*
 * Reads and stores secrets in a KDE wallet over the D-Bus session bus. Every availability check,
 * lookup and store first resolves a remote wallet object through getWallet. getWallet tries one
 * service name and object path from the string table and falls back to a second pair. lookup and
 * store then open a handle on the network wallet and read or write the password through it.
 */
package com.jetbrains.toolbox.keychain

import org.freedesktop.dbus.DBusConnection
import org.tinylog.a.W7

internal class KWalletBackend : Keychain {
    /**
     * Availability means a wallet object could be resolved and answered a call; an exception from
     * the fallback pair yields false instead of propagating.
     */
    override fun isAvailable(): Boolean =
        runCatching { getWallet() }.isSuccess

    override fun lookup(settingName: String, key: String): String? {
        // getWallet runs twice here, so the D-Bus lookup and probe are repeated each time.
        // settingName goes to open and also fills two argument positions of readPassword.
        val handle = getWallet().open(getWallet().networkWallet(), 0, settingName)
        return getWallet().readPassword(handle, settingName, key, settingName)
    }

    override fun store(settingName: String, key: String, secretString: String) {
        // Same handle setup as lookup; settingName again fills two argument positions, here around
        // the key and secret.
        val handle = getWallet().open(getWallet().networkWallet(), 0, settingName)
        getWallet().writePassword(handle, settingName, key, secretString, settingName)
    }

    /**
     * If the first name and path pair throws, the second is tried. An exception from the second
     * pair is not caught and reaches the caller.
     */
    private fun getWallet(): KWallet = runCatching {
        openWallet(STRINGS[9], STRINGS[3])
    }.getOrElse {
        openWallet(STRINGS[5], STRINGS[4])
    }

    private fun openWallet(key: String, path: String): KWallet {
        val remoteObject: KWallet = DBusConnection.getConnection(DBusConnection.SESSION).getRemoteObject(key, path, KWallet::class.java)
        // The result is discarded. The call forces a round trip, so an absent or unreachable
        // wallet service throws here, inside getWallet's runCatching, rather than at first real
        // use.
        remoteObject.networkWallet()
        W7.i.b(STRINGS[8] + key)
        return remoteObject
    }

    companion object {
        // Encoded string table, decoded once when the class is loaded
        private val STRINGS: Array<String> = loadStrings()

        @Suppress("UNCHECKED_CAST")
        private fun loadStrings(): Array<String> {
            val table = arrayOfNulls<String>(11)
            var index = 0
            // Each readChunks call fills consecutive slots and returns the next free index, so the
            // second call, with its own first length and key, continues after the first.
            index = readChunks(table, index, "", 6, 61)
            readChunks(table, index, "", 16, 75)
            return table as Array<String>
        }

        // Every chunk after the first is preceded by a char holding its length
        private fun readChunks(table: Array<String?>, start: Int, data: String, firstLength: Int, key: Int): Int {
            var index = start
            var partLength = firstLength
            var position = 0
            while (true) {
                // For example, with firstLength 6 the first entry is chars 0 to 5. The char at 6
                // gives the next length n, and that entry spans 7 to 6+n. The loop ends once
                // position reaches the end of data.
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
                // One-char chunks get an extra XOR with 0x2a before decode; longer chunks go
                // straight to decode.
                chars[0] = (chars[0].code xor 0x2a).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask cycles every 7 chars and is combined with the key. With key 61, char 0
                // is XORed with 61 xor 44 = 17, and char 7 is XORed with 17 again.
                val mask = when (i % 7) {
                    0 -> 44
                    1 -> 1
                    2 -> 50
                    3 -> 32
                    4 -> 4
                    5 -> 111
                    else -> 42
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // intern makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
