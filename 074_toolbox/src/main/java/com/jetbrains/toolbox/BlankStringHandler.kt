/*
 * When stringUtils.b accepts the input, this runs onBlank and then passes the input, prefixed by
 * table entry 1, to Logger.b.
 */
package com.jetbrains.toolbox

import kotlin.text.Cw
import org.tinylog.kotlin.Logger

internal class BlankStringHandler(
  private val stringUtils: Cw,
  private val onBlank: () -> Unit
) : (String) -> Unit {
  override fun invoke(s: String) {
    handleBlank(s)
  }

  fun handleBlank(s: String) {
    if (stringUtils.b(s)) {
      onBlank()

      // Logging follows the callback, so an exception thrown by onBlank skips it.
      Logger.b("${strings[1]}$s")
    }
  }

  companion object {
    // Obfuscated string table: length-prefixed segments decoded with a fixed key.
    private val strings: Array<String> = run {
      val data = ""
      val table = Array(2) { "" }
      var count = 0
      var segmentLength = 3
      var pos = 0
      while (true) {
        table[count++] = decode(114, toChars(data.substring(pos, pos + segmentLength)))
        pos += segmentLength
        if (pos >= data.length) break
        // After the first segment, whose length is fixed at 3, each segment is preceded by one
        // char whose code gives its length.
        segmentLength = data[pos].code
        pos++
      }
      table
    }

    private fun toChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0xe).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 36
          1 -> 2
          2 -> 44
          3 -> 44
          4 -> 51
          5 -> 55
          else -> 14
        }
        // Each char is XORed with key XOR a mask chosen by index modulo 7, so index 7 reuses the
        // mask of index 0.
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
