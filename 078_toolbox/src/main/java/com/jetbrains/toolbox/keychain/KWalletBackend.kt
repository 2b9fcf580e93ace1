/*
 * Talks to a KWallet service over the D-Bus session bus. Each public operation first resolves a
 * remote wallet object through getWallet, which reaches the service through connectWallet. It then
 * opens the network wallet for the given application name and reads or writes one entry. Service
 * names, object paths and log text come from a table that the companion decodes once, when the
 * class is first used.
 */
package com.jetbrains.toolbox.keychain

import org.freedesktop.dbus.DBusConnection
import org.tinylog.a.W7

/** Reads and writes credentials through the KWallet D-Bus service; a second service and path are tried if the first fails. */
class KWalletBackend : CredentialStore {

    override fun isAvailable(): Boolean =
        try { getWallet(); true } catch (t: Throwable) { false }

    override fun readPassword(appName: String, key: String): String? {
        // Each getWallet call here resolves the remote object again. The handle returned by open
        // is passed to the read, and appName is passed both before the key and as the last
        // argument.
        val handle = getWallet().open(getWallet().networkWallet(), 0L, appName)
        return getWallet().readPassword(handle, appName, key, appName)
    }

    override fun writePassword(appName: String, key: String, password: String) {
        val handle = getWallet().open(getWallet().networkWallet(), 0L, appName)
        getWallet().writePassword(handle, appName, key, password, appName)
    }

    private fun getWallet(): KWallet {
        return try {
            connectWallet(strings[1], strings[8])
        } catch (t: Throwable) {
            connectWallet(strings[4], strings[7])
        }
    }

    private fun connectWallet(dbusService: String, dbusObjectPath: String): KWallet {
        // 1 selects the session bus
        val wallet = DBusConnection.getConnection(1)
            .getRemoteObject(dbusService, dbusObjectPath, KWallet::class.java) as KWallet
        // This call makes a real request, so an unreachable service throws here rather than later,
        // which lets getWallet fall back to the second target; the log line runs only after
        // success.
        wallet.networkWallet()
        W7.i.b(strings[10] + dbusService)
        return wallet
    }

    companion object {
        private val strings: Array<String>

        init {
            val table = arrayOfNulls<String>(11)
            // Both passes fill the same table, and the second starts at the slot the first
            // returned; the cast below assumes all 11 slots got a value.
            val next = decodeChunks("", 7, 21, table, 0)
            decodeChunks("", 7, 83, table, next)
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
            // Starting at -1 lets the increment land on 0 for the unprefixed first chunk and skip
            // the length char before each later chunk; e.g. with firstLength 7 the first chunk
            // spans 0 to 7, the char at 7 gives the next length, and that chunk starts at 8.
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
                // Only a one-char chunk gets this extra XOR before decryptString.
                chars[0] = (chars[0].code xor 0x36).toChar()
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
                    if (slot == 0) 57 else if (slot == 1) 79 else if (slot == 2) 78 else if (slot == 3) 103 else if (slot == 4) 76 else if (slot == 5) 62 else 54
                next = index + 1
                // Each char is XORed with key and a mask chosen by index modulo 7, so the masks
                // repeat every 7 chars; with key 21 the first char is flipped by 21 xor 57, which
                // is 44.
                chars[index] = (key xor mask xor c.code).toChar()
                index = next
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
