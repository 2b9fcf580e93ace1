/*
 * Pairs a name with an optional Handle and defines equality and hashing over both. Its text form
 * is built from a three-entry string table that the companion decodes from one length-prefixed
 * segment at class load.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.core.Handle

data class NamedValue(val name: String, val value: Handle? = null){
  override fun toString(): String {
    return "${strings[2]}${name}${strings[0]}${value}"
  }

  override fun hashCode(): Int {
    var result = name.hashCode()
    // A null value contributes 0, because Kotlin's hashCode on a nullable receiver returns 0 for
    // null.
    result = result * 31 + value.hashCode()
    return result
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    else if (other !is NamedValue) return false
    return name == other.name && value == other.value
  }

  companion object {
    private val strings: Array<String> = Array(3) { "" }

    private fun splitChars(str: String): CharArray {
      val chars = str.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 118).toChar()
      }
      return chars
    }

    // XORs each char with the seed and a key picked by position
    private fun decodeString(decodeIndex: Int, chars: CharArray): String {
      val length = chars.size
      var index = 0
      while ((length > index)) {
        val ch = chars[index]
        val key = when (index % 7) {
          0 -> 124
          1 -> 73
          2 -> 50
          3 -> 80
          4 -> 36
          5 -> 51
          else -> 118
        }
        val decoded: Int = ch.code xor (decodeIndex xor key)
        chars[index] = decoded.toChar()
        index++
      }
      return String(chars).intern()
    }

    init {
      // Decodes the string table; each chunk is preceded by its length
      var i = 0
      var s = ""
      var length = s.length
      // The first chunk's length is 16; each later length is read from the char that follows the
      // previous chunk.
      var chunkLength = '\u0010'
      var pos = -1
      do {
        pos++
        val chunk = s.substring(pos, pos + chunkLength.code)
        // Seed 124 equals the key for positions 0, 7, 14 and so on, so 124 xor 124 = 0 leaves
        // those chars unchanged.
        val decoded = decodeString(124, splitChars(chunk))
        strings[i++] = decoded
        pos += chunkLength.code
        if (pos < length) chunkLength = s[pos]
      } while (pos < length)
    }
  }
}
