/*
 * Filters a directory listing down to files whose names pass a check against the first entry of a
 * string table that the companion object decodes once, when the class loads. The constructor is
 * private, so callers use the single shared instance. Decoding reads length-prefixed records, then
 * XORs each character with the key combined with a mask that cycles every seven positions.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter
import kotlin.text.StringsKt

internal class MatchingFileFilter private constructor() : FileFilter {
  /**
   * Only the name is tested, not the path or file type, so a directory with a matching name is
   * accepted too.
   */
  override fun accept(f: File): Boolean = StringsKt.b(f.name, strings[0], false, 2, null)

  companion object {
    private val strings: Array<String>

    val instance: MatchingFileFilter

    // The string table is stored encoded as length-prefixed records and decoded on class load.
    init {
      val decoded = arrayOfNulls<String>(2)
      var count = 0
      val data = ""
      var length = '\u0004'.toInt()
      // Starting at -1 lets the increment step over the length character before every later
      // record, while the first length comes from the literal above.
      var pos = -1
      while (true) {
        pos++
        decoded[count++] = decode(97, toChars(data.substring(pos, pos + length)))
        pos += length
        if (pos >= data.length) break
        length = data[pos].toInt()
      }
      @Suppress("UNCHECKED_CAST")
      strings = decoded as Array<String>
      instance = MatchingFileFilter()
    }

    private fun toChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        // Single-character records get this extra XOR before the shared decode, so they pass
        // through two masks.
        chars[0] = (chars[0].toInt() xor 0x6a).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // The mask repeats every seven characters, so index 8 reuses index 1's mask, and with key
        // 97 that character is XORed with 97 xor 57, which is 88.
        val mask = when (index % 7) {
          0 -> 43
          1 -> 57
          2 -> 24
          3 -> 127
          4 -> 107
          5 -> 19
          else -> 106
        }
        chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
