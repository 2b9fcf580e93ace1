/*
 * Reads and writes passwords in KWallet through a DBus proxy on the session bus, opening the
 * network wallet on each read or write. The wallet getter connects anew on every access, trying
 * one service name and object path pair and falling back to a second pair. isAvailable reports
 * whether either connection succeeds. Constant strings come from a table filled at class load by
 * unpacking length-prefixed segments and XOR-decoding them.
 */
package com.jetbrains.toolbox.keychain

import org.freedesktop.dbus.DBusConnection
import org.tinylog.a.W9

/**
 * Connects the KWallet interface over DBUS.
 */
class KWalletBackend : KeychainBackend {

  /**
   * This property has no backing field, so every reference runs connectWallet again; readPassword
   * and writePassword each connect three times.
   */
  private val wallet: KWallet
    get() = try {
      connectWallet(strings[6], strings[10])
    } catch (e: Throwable) {
      // Any Throwable from the first pair, including a failed probe call, leads here; an error
      // from the second pair propagates to the caller.
      connectWallet(strings[8], strings[9])
    }

  override fun readPassword(service: String, username: String): String? {
    val handle = wallet.open(wallet.networkWallet(), 0L, service)
    return wallet.readPassword(handle, service, username, service)
  }

  /**
   * The connected proxy is thrown away; only whether connecting threw matters.
   */
  override fun isAvailable() = kotlin.runCatching { wallet }.isSuccess

  override fun writePassword(service: String, username: String, password: String) {
    val handle = wallet.open(wallet.networkWallet(), 0L, service)
    wallet.writePassword(handle, service, username, password, service)
  }

  private fun connectWallet(serviceName: String, objectPath: String): KWallet {
    // bus type 1 is the session bus
    val connection = DBusConnection.getConnection(1)
    val proxy = connection.getRemoteObject(serviceName, objectPath, KWallet::class.java)

    // call networkWallet() to check if the service is there.
    proxy.networkWallet()
    W9.b(strings[5] + serviceName)
    return proxy
  }

  companion object {
    private val strings: Array<String> = ArrayList<String>(11).also {
      unpackStrings("", 7, 12, it)
      unpackStrings("", 18, 77, it)
    }.toTypedArray()

    /**
     * Splits [packed] into segments, each following one prefixed with its length, and decodes them with [key].
     */
    private fun unpackStrings(packed: String, firstLength: Int, key: Int, out: MutableList<String>) {
      var length = firstLength
      var index = 0
      while (true) {
        out.add(decode(key, mask(packed.substring(index, index + length))))
        index += length
        if (index >= packed.length) {
          return
        }
        // The char after each segment holds the next segment's length as its code value.
        length = packed[index].toInt()
        index++
      }
    }

    private fun mask(segment: String): CharArray {
      val chars = segment.toCharArray()
      // Only single-char segments get this extra XOR; an empty segment would make chars[0] throw.
      if (chars.size < 2) {
        chars[0] = (chars[0].toInt() xor 0x2e).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val shift = when (i % 7) {
          0 -> 13
          1 -> 91
          2 -> 121
          3 -> 38
          4 -> 103
          5 -> 64
          else -> 46
        }
        // The mask is key XOR a constant picked by position mod 7; position 8, for example, uses
        // 91.
        chars[i] = (chars[i].toInt() xor (key xor shift)).toChar()
      }
      return String(chars).intern()
    }
  }
}
