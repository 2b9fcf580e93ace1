/*
 * Stores and reads passwords in a KDE wallet over a D-Bus connection, as a KeychainBackend. The
 * wallet property connects again on every access: it tries one interface and path pair from the
 * string table, then a second pair if the first throws. isAvailable is true when that connection
 * succeeds. Store and lookup each open the network wallet and then write or read the entry for the
 * account.
 */
package com.jetbrains.toolbox.keychain

import org.freedesktop.dbus.DBusConnection
import org.tinylog.kotlin.Logger

class KWalletBackend : KeychainBackend {
  companion object {
    /**
     * Built once, when the companion is first used; this class reads entries 0, 1, 2, 4 and 8.
     */
    private val strings = decodeStrings()

    // Builds the string table; every entry after the first of a part is prefixed by its length
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
      val table = arrayOfNulls<String>(11)
      var count = 0
      var data = ""
      var entryLength = 17
      var key = 50
      // Starts at -1 because each pass first steps past a length char; the first entry has none,
      // so it begins at 0.
      var position = -1
      var lastPart = false
      while (true) {
        position++
        table[count++] = decode(key, toChars(data.substring(position, position + entryLength)))
        position += entryLength
        if (position < data.length) {
          entryLength = data[position].code
        }
        else if (lastPart) {
          break
        }
        else {
          lastPart = true
          data = ""
          entryLength = 7
          key = 97
          position = -1
        }
      }
      return table as Array<String>
    }

    private fun toChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        // A one-char entry gets an extra XOR with 0x70 before decode.
        chars[0] = (chars[0].code xor 0x70).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 7
          1 -> 6
          2 -> 106
          3 -> 90
          4 -> 69
          5 -> 95
          else -> 112
        }
        // Each char is XORed with key XOR a mask that cycles with the index every 7 chars.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

  /**
   * A getter with no backing field, so each read makes a new connection attempt; storePassword
   * reads it three times.
   */
  private val wallet: KWallet
    get() {
      return try {
        connectWallet(strings[8], strings[0])
      }
      catch (t: Throwable) {
        // If this pair also throws, the exception reaches the caller; isAvailable turns it into
        // false.
        connectWallet(strings[2], strings[4])
      }
    }

  private fun connectWallet(iface: String, path: String): KWallet {
    val connection = DBusConnection.getConnection(1)
    val remoteObject = connection.getRemoteObject(iface, path, KWallet::class.java)
    // The result is discarded; the remote call makes an absent service throw here, inside the
    // caller's try.
    remoteObject.networkWallet()
    Logger.info(strings[1] + iface)
    return remoteObject
  }

  override fun isAvailable() = try { wallet; true } catch (t: Throwable) { false }

  override fun storePassword(serviceName: String, accountName: String, password: String) {
    // serviceName goes to open as its third argument and to writePassword as both the second and
    // the last argument.
    val handle = wallet.open(wallet.networkWallet(), 0L, serviceName)
    wallet.writePassword(handle, serviceName, accountName, password, serviceName)
  }

  override fun lookupPassword(serviceName: String, accountName: String): String? {
    val h = wallet.open(wallet.networkWallet(), 0L, serviceName)
    return wallet.readPassword(h, serviceName, accountName, serviceName)
  }
}
