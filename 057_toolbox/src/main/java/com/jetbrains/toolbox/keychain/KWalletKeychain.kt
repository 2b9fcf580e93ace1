/*
 * Reads and stores passwords in a wallet service reached over the D-Bus session bus. getWallet
 * tries one interface name and object path, falls back to a second pair on any Throwable, and
 * openWallet proves each candidate with a networkWallet call. The password methods open the
 * network wallet for the service and pass the returned handle to the read or write call.
 */
package com.jetbrains.toolbox.keychain

import org.freedesktop.dbus.DBusConnection
import org.freedesktop.dbus.DBusInterface
import org.tinylog.kotlin.Logger

class KWalletKeychain : PasswordStore {

  companion object {
    // Strings are kept scrambled and unpacked once when the class is loaded.
    private val strings = arrayOfNulls<String>(11).also {
      // The second blob starts at the index where the first stopped, so both fill one 11-slot
      // array.
      val next = unpack(it, 0, "", 7, 80)
      unpack(it, next, "", 8, 114)
    }

    // Each blob holds segments; the char after a segment gives the length of the next one.
    private fun unpack(target: Array<String?>, start: Int, blob: String, firstLength: Int, key: Int): Int {
      var index = start
      var length = firstLength
      var position = 0
      while (true) {
        target[index++] = descramble(key, toChars(blob.substring(position, position + length)))
        position += length
        if (position >= blob.length) {
          return index
        }
        // The char after a segment is used as the next segment's length and is skipped, not
        // descrambled.
        length = blob[position].code
        position++
      }
    }

    private fun toChars(segment: String): CharArray {
      val chars = segment.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x51).toChar()
      }
      return chars
    }

    private fun descramble(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 30
          1 -> 49
          2 -> 73
          3 -> 126
          4 -> 4
          5 -> 55
          else -> 81
        }
        // Masks cycle every 7 chars; with key 80, indices 0 and 7 XOR by 80 xor 30 = 78.
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

  /**
   * Reports false only when both interface candidates fail.
   */
  override fun isAvailable(): Boolean = try {
    getWallet()
    true
  }
  catch (e: Throwable) {
    false
  }

  override fun getPassword(service: String, account: String): String? {
    // Each getWallet call repeats the bus lookup and the probe.
    val name = getWallet().open(getWallet().networkWallet(), 0, service)
    return getWallet().readPassword(name, service, account, service)
  }

  override fun setPassword(service: String, account: String, password: String) {
    val name = getWallet().open(getWallet().networkWallet(), 0, service)
    getWallet().writePassword(name, service, account, password, service)
  }

  private fun getWallet(): KWallet = try {
    openWallet(strings[8], strings[10])
  }
  catch (e: Throwable) {
    // Any Throwable from the first pair, including one from the probe, selects the fallback pair.
    openWallet(strings[6], strings[2])
  }


  private fun openWallet(interfaceName: String?, path: String?): KWallet {
    val conn = DBusConnection.getConnection(DBusConnection.SESSION)
    val remoteObject: DBusInterface = conn.getRemoteObject(interfaceName, path, KWallet::class.java)
    val kWallet = remoteObject as KWallet
    // throws when no wallet service answers on the bus
    kWallet.networkWallet()
    Logger.info("${strings[1]}$interfaceName")
    return kWallet
  }
}
