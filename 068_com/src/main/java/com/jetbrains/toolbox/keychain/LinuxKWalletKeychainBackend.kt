/*
 * Implements KeychainBackend on top of the KWallet service on the D-Bus session bus. Every
 * operation gets a proxy through getKwallet, which tries one interface and path pair and falls
 * back to a second. A proxy is only accepted once a networkWallet call on it succeeds. Reads and
 * writes open the network wallet with the service as app id, then use the returned handle with the
 * service as folder and the account as key. Bus names, paths and log text come from a string table
 * that the companion object decodes once.
 */
package com.jetbrains.toolbox.keychain

import org.freedesktop.dbus.connections.impl.DBusConnection
import org.tinylog.kotlin.Logger

class LinuxKWalletKeychainBackend : KeychainBackend {
    /**
     * Availability means only that getKwallet succeeds; any Throwable, errors included, becomes
     * false.
     */
    override fun isAvailable(): Boolean = try {
        getKwallet()
        true
    } catch (e: Throwable) {
        false
    }

    /**
     * getKwallet runs twice per operation, so the open and the read may each go through lookup and
     * fallback again.
     */
    override fun getPassword(service: String, account: String): String? {
        return getKwallet().open(
            /* wallet = */ getKwallet().networkWallet(),
            /* walletHandle = */ 0,
            /* appid = */ service,
        ).let {
            // it is the handle returned by open; the service string serves as both folder and app
            // id.
            getKwallet().readPassword(
                /* handle = */ it,
                /* folder = */ service,
                /* key = */ account,
                /* appid = */ service,
            )
        }
    }

    override fun setPassword(service: String, account: String, password: String) {
        getKwallet().open(
            /* wallet = */ getKwallet().networkWallet(),
            /* walletHandle = */ 0,
            /* appid = */ service,
        ).let {
            getKwallet().writePassword(
                /* handle = */ it,
                /* folder = */ service,
                /* key = */ account,
                /* value = */ password,
                /* appid = */ service,
            )
        }
    }

    private fun getKwallet(): KWallet {
        return try {
            // Any Throwable from the first pair, including a failed networkWallet probe, moves on
            // to the second pair.
            getDBusWallet(strings[13], strings[9])
        } catch (e: Throwable) {
            getDBusWallet(strings[7], strings[4])
        }
    }

    private fun getDBusWallet(iface : String, path: String) : KWallet {
        @Suppress("UNCHECKED_CAST")
        return (DBusConnection.getConnection(
            /* bustype = */ DBusConnection.SESSION,
        ).getRemoteObject(
            /* service = */ iface,
            /* path = */ path,
            /* type = */ KWallet::class.java,
        ) as KWallet).also {
            // this just ensures that the wallet proxy is available
            it.networkWallet()
            // Logged only after the probe succeeded, naming the interface that answered.
            Logger.info("${strings[12]}$iface")
        }
    }

    companion object {
        // Encoded string table, unpacked once when the class is loaded.
        private val strings: Array<String> = buildStrings()

        /**
         * These constants pick table slots, which works because strings is declared above them and
         * initialized first.
         */
        @JvmField
        val KWALLET_INTERFACE: String = strings[10]
        @JvmField
        val KWALLET_PATH: String = strings[2]
        @JvmField
        val KWALLET5_INTERFACE: String = strings[8]
        @JvmField
        val KWALLET5_PATH: String = strings[3]

        private fun buildStrings(): Array<String> {
            // Fifteen slots shared by both passes; the second pass starts at the index the first
            // returns.
            val table = arrayOfNulls<String>(15)
            var index = 0
            index = unpackBlob("", 6, 12, table, index)
            unpackBlob("", 16, 75, table, index)
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        // Each chunk is followed by a char holding the length of the next chunk.
        private fun unpackBlob(blob: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
            var index = start
            var length = firstLength
            var pos = -1
            while (true) {
                // pos starts at -1, so each increment skips the length char that follows the
                // previous chunk.
                pos++
                table[index++] = decodeChunk(key, prepareChunk(blob.substring(pos, pos + length)))
                pos += length
                if (pos >= blob.length) {
                    return index
                }
                length = blob[pos].code
            }
        }

        private fun prepareChunk(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // One-char chunks are XORed with 5 before the shared decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 5).toChar()
            }
            return chars
        }

        private fun decodeChunk(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // Same scheme as the file-level decoder, but with its own 7-step mask cycle. For
                // example, index 9 uses mask 46.
                val mask = when (i % 7) {
                    0 -> 42
                    1 -> 54
                    2 -> 46
                    3 -> 24
                    4 -> 2
                    5 -> 12
                    else -> 5
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // intern returns the pooled instance, so equal strings share one object.
            return String(chars).intern()
        }
    }
}
