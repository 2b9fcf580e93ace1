/*
 * Holds a byte array with a content-type string. On class load it fills a private string table by
 * decoding length-prefixed chunks with a position-keyed XOR.
 */
package com.jetbrains.toolbox

class BinaryPayload(val data: ByteArray, val contentType: String) {
  companion object {
    private val strings: Array<String> = Array(2) { "" }

    /**
     * Only a chunk shorter than two chars gets its first char XORed with 110 here; longer chunks
     * pass to decodeString untouched.
     */
    private fun splitChars(str: String): CharArray {
      val chars = str.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 110).toChar()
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
          0 -> 113
          1 -> 19
          2 -> 50
          3 -> 87
          4 -> 116
          5 -> 11
          else -> 110
        }
        // With seed 74, index 0 uses 74 xor 113 = 59, and index 7 reuses that key because the
        // table cycles every seven positions.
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
      var chunkLength = '\u0004'
      var pos = -1
      do {
        pos++
        val chunk = s.substring(pos, pos + chunkLength.code)
        val decoded = decodeString(74, splitChars(chunk))
        strings[i++] = decoded
        pos += chunkLength.code
        if (pos < length) chunkLength = s[pos]
      } while (pos < length)
    }
  }
}
