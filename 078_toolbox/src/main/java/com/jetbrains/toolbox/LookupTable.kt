/*
 * Holds a fixed string map built from a table that is decoded once, on first use of the object.
 * Each packed input is cut into segments, with each segment's length stored between them, and
 * every character is XORed with that input's key mixed with a value that cycles by position.
 */
package com.jetbrains.toolbox

object LookupTable {
  /**
   * Each pair takes fixed table indices, and if two keys were equal, mapOf would keep the later
   * value.
   */
  val mappings: Map<String, String> =
    decodeStrings().let { strings ->
      mapOf(
        strings[10] to strings[11],
        strings[13] to strings[1],
        strings[8] to strings[12],
        strings[0] to strings[9],
        strings[3] to strings[4],
        strings[6] to strings[2],
        strings[5] to strings[7],
      )
    }

  // Decodes the obfuscated string table, segment by segment.
  private fun decodeStrings(): Array<String> {
    val strings = Array(14) { "" }
    var count = 0
    for ((packed, firstLength, key) in listOf(Triple("", 4, 105), Triple("", 4, 107))) {
      var length = firstLength
      var index = -1
      while (true) {
        index++
        strings[count++] = decode(key, prepare(packed.substring(index, index + length)))
        index += length
        if (index >= packed.length) break
        length = packed[index].code
      }
    }
    return strings
  }

  private fun prepare(text: String): CharArray {
    val chars = text.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x30).toChar()
    }
    return chars
  }

  private fun decode(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
      val mix =
        when (index % 7) {
          0 -> 97
          1 -> 92
          2 -> 35
          3 -> 59
          4 -> 37
          5 -> 99
          else -> 48
        }
      chars[index] = (chars[index].code xor (key xor mix)).toChar()
    }
    return String(chars).intern()
  }
}
