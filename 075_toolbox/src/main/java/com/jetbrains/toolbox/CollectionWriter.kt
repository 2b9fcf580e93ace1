/*
 * Acts as a callback over an fR: it passes strings[1] and a JSON array built by
 * JsonUtils.arrayOfElements from the held values to r.a. The string table is built once in the
 * companion init, where each packed chunk goes through xorChars and then decodeString with key 14.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

internal class CollectionWriter(private val values: Collection<fR>) : (fR) -> Unit {
  override fun invoke(r: fR) {
    writeValues(r)
  }

  private fun writeValues(r: fR) {
    r.a(strings[1], JsonUtils.arrayOfElements(values))
  }

  companion object {
    private val strings: Array<String>

    // The constants are packed as length-prefixed chunks and stored XOR-masked.
    init {
      val result = Array(2) { "" }
      var index = 0
      val packed = ""
      val length = packed.length
      var chunk = '\t'.code
      var offset = -1
      while (true) {
        // Each chunk's length sits in the character just before it, and offset is stepped past
        // that character first, so starting at -1 with chunk 9 the first chunk is indices 0
        // through 8, and the next length is read at index 9.
        offset++
        result[index++] = decodeString(14, xorChars(packed.substring(offset, offset + chunk)))
        offset += chunk
        if (offset >= length) break
        chunk = packed[offset].code
      }
      strings = result
    }

    private fun xorChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x1b).toChar()
      }
      return chars
    }

    private fun decodeString(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 66
          1 -> 38
          2 -> 60
          3 -> 51
          4 -> 105
          5 -> 13
          else -> 27
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
