/*
 * Stores and reads secrets in a KWallet service reached over the D-Bus session bus. The `wallet`
 * getter connects again on every access: it tries one bus name and object path, then a second pair
 * if the first throws. isAvailable turns that attempt into a boolean. Lookups and stores first
 * open the network wallet with scope as the application id, then read or write the entry key
 * inside folder scope.
 */
package com.jetbrains.toolbox.keychain

import org.freedesktop.dbus.DBusConnection
import org.tinylog.a.W7

class KWalletBackend : KeychainBackend {
  companion object {
    // Strings are kept encoded and decoded once when the class is loaded.
    private val strings: Array<String> = decodeStrings()

    private fun decodeStrings(): Array<String> {
      val table = arrayOfNulls<String>(11)
      val count = decodeBlock("", 16, 16, table, 0)
      decodeBlock("", 17, 45, table, count)
      @Suppress("UNCHECKED_CAST")
      return table as Array<String>
    }

    // Each entry is preceded by its length, except the first one of a block.
    private fun decodeBlock(block: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
      // Entries are written into table from start onward, and the next free slot is returned so a
      // second block can continue after the first.
      var count = start
      var length = firstLength
      var index = 0
      while (true) {
        table[count++] = decode(key, mask(block.substring(index, index + length)))
        index += length
        if (index >= block.length) {
          return count
        }
        length = block[index].toInt()
        index++
      }
    }

    private fun mask(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        // Only single-character entries get this extra xor before the shared decode step.
        chars[0] = (chars[0].toInt() xor 0x74).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val salt = when (i % 7) {
          0 -> 36
          1 -> 83
          2 -> 90
          3 -> 101
          4 -> 120
          5 -> 20
          else -> 116
        }
        // Each char is xored with key xor a salt chosen by position modulo 7; for key 16 at
        // position 0 the salt is 36, so the char is xored with 52.
        chars[i] = (chars[i].toInt() xor (key xor salt)).toChar()
      }
      return String(chars).intern()
    }
  }

  private val wallet: KWallet
    get() = try {
      connectWallet(strings[0], strings[9])
    } catch (t: Throwable) {
      connectWallet(strings[5], strings[2])
    }

  override fun isAvailable(): Boolean = try {
    wallet
    true
  } catch (t: Throwable) {
    false
  }

  override fun lookupPassword(scope: String, key: String): String? {
    // `wallet` is read twice here, so open and networkWallet run against separately connected
    // remote objects.
    val walletId = wallet.open(wallet.networkWallet(), 0L, scope)
    return wallet.readPassword(walletId, scope, key, scope)
  }

  override fun storePassword(scope: String, key: String, secret: String) {
    val walletId = wallet.open(wallet.networkWallet(), 0L, scope)
    wallet.writePassword(walletId, scope, key, secret, scope)
  }

  private fun connectWallet(busName: String, objectPath: String): KWallet {
    val connection = DBusConnection.getConnection(DBusConnection.SESSION)
    val remote = connection.getRemoteObject(busName, objectPath, KWallet::class.java) as KWallet
    // The result is discarded; this remote call makes an unreachable service throw here, which
    // lets the getter fall back to the second pair.
    remote.networkWallet()
    W7.i.b("${strings[8]}$busName")
    return remote
  }
}
