/*
 * Reads and writes passwords through the KWallet D-Bus service. Every operation gets a remote
 * wallet object from getWallet, which tries one interface and path pair and falls back to a
 * second, probing each with networkWallet so that an unresponsive service fails at once.
 * loadPassword and storePassword open the network wallet with the service string, then read or
 * write under the returned handle. String constants come from the companion's messages table,
 * which is built once when the class loads.
 */
package com.jetbrains.toolbox.keychain

import org.freedesktop.dbus.DBusConnection
import org.tinylog.kotlin.Logger

/**
 * D-Bus backend for KWallet. Used only on Linux.
 */
class KWalletKeychainBackend : KeychainBackend {

  override fun isAvailable(): Boolean {
    // Any Throwable, such as a missing session bus or a failed probe on both pairs, is reported as
    // unavailable instead of being thrown.
    return try {
      getWallet()
      true
    } catch (e: Throwable) {
      false
    }
  }

  override fun loadPassword(service: String, account: String): String? {
    // Each getWallet() call connects and probes again, so this line connects twice before opening.
    // The service string fills both the second and the last string argument of readPassword.
    val handle = getWallet().open(getWallet().networkWallet(), 0L, service)
    return getWallet().readPassword(handle, service, account, service)
  }

  override fun storePassword(service: String, account: String, password: String) {
    val handle = getWallet().open(getWallet().networkWallet(), 0L, service)
    getWallet().writePassword(handle, service, account, password, service)
  }

  //try the first interface and if it fails, try the second one
  private fun getWallet(): KWallet {
    return try {
      connectWallet(messages[9], messages[3])
    } catch (e: Throwable) {
      // Runs only when the first pair throws; if this one also fails, its exception reaches the
      // caller.
      connectWallet(messages[1], messages[4])
    }
  }

  private fun connectWallet(iface: String, path: String): KWallet {
    val kwallet = DBusConnection.getConnection(1).getRemoteObject(iface, path, KWallet::class.java) as KWallet
    // Fails here if the wallet does not respond
    kwallet.networkWallet()
    Logger.info("${messages[0]}$iface")
    return kwallet
  }

  companion object {
    private val messages: Array<String> = decodeMessages()

    private fun decodeMessages(): Array<String> {
      val result = arrayOfNulls<String>(11)
      val count = unpack("", 6, 18, result, 0)
      unpack("", 16, 49, result, count)
      @Suppress("UNCHECKED_CAST")
      return result as Array<String>
    }

    // Splits a packed string into length-prefixed chunks and decodes each one into target, starting at start.
    private fun unpack(packed: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
      var index = start
      var length = firstLength
      var position = -1
      // With firstLength 6, the first chunk is packed[0, 6). The character at index 6 gives the
      // next length, and that chunk starts at 7. The returned index is the next free slot, so a
      // second call can continue filling the same array.
      while (true) {
        position++
        target[index++] = decode(key, chunkChars(packed.substring(position, position + length)))
        position += length
        if (position >= packed.length) return index
        length = packed[position].code
      }
    }

    private fun chunkChars(chunk: String): CharArray {
      val chars = chunk.toCharArray()
      // A one-character chunk gets an extra XOR before the shared decode step.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x20).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // Each character is XORed with key XOR a mask that repeats every seven positions.
        val mask = when (i % 7) {
          0 -> 101
          1 -> 92
          2 -> 112
          3 -> 2
          4 -> 48
          5 -> 36
          else -> 32
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
