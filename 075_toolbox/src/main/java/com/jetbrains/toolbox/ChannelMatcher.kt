/*
 * Builds a two-entry string table once, when the companion first loads, and tests names by exact
 * equality against the second entry. Each entry comes from a chunk of a packed literal that is
 * XOR-decoded position by position and then interned.
 */
package com.jetbrains.toolbox

internal class ChannelMatcher {

  fun matches(s: String): Boolean {
    return s == strings[1]
  }

  companion object {
    private val strings: Array<String> = arrayOfNulls<String>(2).let { table ->
      unpack(table, "", 15, 118)
      @Suppress("UNCHECKED_CAST")
      table as Array<String>
    }

    // Each chunk after the first is preceded by a char holding its length.
    private fun unpack(target: Array<String?>, packed: String, firstLength: Int, key: Int) {
      var count = 0
      var chunkLength = firstLength
      var index = 0
      while (true) {
        target[count++] = decodeString(key, decodeChars(packed.substring(index, index + chunkLength)))
        index += chunkLength
        // The loop stops before reading a length char, so the packed text must end exactly on a
        // chunk boundary.
        if (index >= packed.length) {
          return
        }
        chunkLength = packed[index].code
        index++
      }
    }

    private fun decodeChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 6).toChar()
      }
      return chars
    }

    private fun decodeString(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // The mask repeats every seven positions, so index 8 uses the same mask as index 1. Each
        // char is XORed with key xor that mask.
        val mask = when (i % 7) {
          0 -> 79
          1 -> 8
          2 -> 119
          3 -> 113
          4 -> 23
          5 -> 60
          else -> 6
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
