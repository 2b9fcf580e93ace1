/*
 * Reads and writes passwords through a remote KWallet interface on the D-Bus session bus, as a
 * CredentialStore. Every public operation goes through openWallet, which builds a fresh proxy and,
 * if the first service/path pair from the string table fails, tries a second pair. The store
 * counts as available when either pair connects. A companion string table, decoded once when the
 * class loads, supplies the D-Bus names and log text.
 */
package com.jetbrains.toolbox.keychain

import org.freedesktop.dbus.DBusConnection
import org.tinylog.a.W7

class KWalletBackend : CredentialStore {
  /**
   * Any exception from both connection attempts makes this false. Nothing is cached, so later
   * calls connect again.
   */
  override fun isAvailable(): Boolean = runCatching {
    openWallet()
  }.isSuccess

  override fun readPassword(appId: String, key: String): String? {
    // openWallet runs for every call here, so each call creates its own proxy. The handle returned
    // by open is only passed on to the next call, and appId fills both the folder and application
    // arguments.
    val handle = openWallet().open(openWallet().networkWallet(), 0L, appId)
    return openWallet().readPassword(handle, appId, key, appId)
  }

  override fun writePassword(appId: String, key: String, value: String) {
    val handle = openWallet().open(openWallet().networkWallet(), 0L, appId)
    openWallet().writePassword(handle, appId, key, value, appId)
  }

  private fun openWallet(): KWallet = runCatching {
    connectWallet(strings[8], strings[6])
  }.getOrElse {
    connectWallet(strings[3], strings[1])
  }

  private fun connectWallet(service: String, path: String): KWallet {
    // 1 selects the session bus
    val connection = DBusConnection.getConnection(1)
    val wallet = connection.getRemoteObject(service, path, KWallet::class.java)
    // networkWallet is called as a probe, so an unreachable service throws here. That throw
    // happens inside openWallet's runCatching, which then tries the fallback pair.
    wallet.networkWallet()
    W7.i.b(strings[2] + service)
    return wallet
  }

  companion object {
    private val strings: Array<String> = buildStrings()

    /** Decodes the string table from its encoded segments. */
    @JvmStatic
    private fun buildStrings(): Array<String> {
      // Each decoded segment goes into the next slot as lastIndex counts up. Two encoded sources
      // are walked in turn, and the second has its own key and first segment length.
      val result = Array(11) { "" }
      var lastIndex = 0
      var source = ""
      var sourceLength = source.length
      var segmentLength = '\u0007'.code
      var segmentIndex = -1
      var xorKey = 42
      var lastPart = false
      while (true) {
        segmentIndex++
        val chunk = source.substring(segmentIndex, segmentIndex + segmentLength)
        result[lastIndex++] = decode(xorKey, toChars(chunk))
        segmentIndex += segmentLength
        if (segmentIndex < sourceLength) {
          // The char right after a segment gives the length of the next segment.
          segmentLength = source[segmentIndex].code
          continue
        }
        if (lastPart) {
          return result
        }
        source = ""
        sourceLength = source.length
        segmentLength = '\u0006'.code
        segmentIndex = -1
        xorKey = 98
        lastPart = true
      }
    }

    @JvmStatic
    private fun toChars(chunk: String): CharArray {
      val chars = chunk.toCharArray()
      if (chars.size < 2) {
        // Single-char chunks get an extra XOR with 0x2d before decode applies its own mask.
        chars[0] = chars[0].code.xor(0x2d).toChar()
      }
      return chars
    }

    @JvmStatic
    private fun decode(xorKey: Int, chars: CharArray): String {
      var pos = 0
      while (pos < chars.size) {
        val char = chars[pos]
        val mask = when (pos % 7) {
          0 -> '\b'
          1 -> '\u0002'
          2, 3 -> '-'
          4 -> 'W'
          5 -> 'I'
          else -> '-'
        }
        // Each char is XORed with xorKey XOR a mask that repeats every 7 positions. With key 42,
        // position 0 uses 42 xor 8 = 34.
        chars[pos] = char.code.xor(xorKey.xor(mask.code)).toChar()
        pos++
      }
      return String(chars).intern()
    }
  }
}
