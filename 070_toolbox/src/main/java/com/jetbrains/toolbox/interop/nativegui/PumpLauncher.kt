/*
 * Turns a native message pump into a suspending block that gives the pump's queue and host, with
 * the settings, to InteropHandler.handleRequest, and logs any Throwable using a string table built
 * once in the companion initializer.
 */
package com.jetbrains.toolbox.interop.nativegui

import a.bB
import kotlinx.coroutines.CoroutineScope
import org.tinylog.kotlin.Logger

// Starts request handling for the pump; failures are logged, not rethrown.
private class PumpLauncher(
  private val pump: NativeMessagePump,
  private val settings: bB,
) : suspend (CoroutineScope) -> Unit {
  // try-catch guards against hard failures starting the message pump
  override suspend fun invoke(scope: CoroutineScope) {
    try {
      val store = pump.messageQueue
      // The !! throws NullPointerException when pumpHost is null, and the catch below logs that
      // like any other failure.
      val process = pump.pumpHost!!
      InteropHandler.handleRequest(store, settings, process)
    } catch (t: Throwable) {
      // Index 3 is the last of the four table slots.
      Logger.error(t, strings[3])
    }
  }

  companion object {
    private val strings: Array<String>

    // Decodes the obfuscated string table.
    init {
      val strArr = arrayOfNulls<String>(4)
      var index = 0
      var originalString = ""
      var originalLength = originalString.length
      var delim = 3
      var pos = -1
      outer@ while (true) {
        // The first segment uses key 91 and later segments in the inner loop use 90; each
        // segment's length is the char code read just before it.
        var key = 91
        pos++
        var part = originalString.substring(pos, pos + delim)
        var pass = -1
        while (true) {
          val decoded = decodeString(key, decodeChars(part))
          strArr[index++] = decoded
          pos += delim
          if (pass == 0) {
            if (pos >= originalLength) {
              break@outer
            }
            delim = originalString[pos].code
          } else {
            if (pos < originalLength) {
              delim = originalString[pos].code
              continue@outer
            }
            originalString = ""
            originalLength = originalString.length
            delim = '/'.code
            pos = -1
          }
          key = 90
          pos++
          part = originalString.substring(pos, pos + delim)
          pass = 0
        }
      }
      strings = strArr as Array<String>
    }

    private fun decodeChars(value: String): CharArray {
      val chars = value.toCharArray()
      if (chars.size < 2) {
        // A one-character segment gets an extra XOR with 0x53 before the positional mask is
        // applied.
        chars[0] = (chars[0].code xor 0x53).toChar()
      }
      return chars
    }

    private fun decodeString(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 117
          1 -> 23
          2 -> 99
          3 -> 55
          4 -> 34
          5 -> 45
          else -> 83
        }
        // Each char is XORed with key xor a mask picked by i % 7; for example, key 91 at i = 0
        // gives 91 xor 117 = 46.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
