/*
 * Holds an optional label and optional details, both null by default, and prints them in toString
 * between entries of a private string table. The table is built once, when the companion object
 * initializes. decodeStrings walks packed chunks, passes each through unmask and then decrypt, and
 * stores the result in the next array slot.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gp
import c.b.Gq

@Gq
data class Metadata2(@Gp("full_html") val label: String? = null,
                     val details: StringPair3? = null) {

  override fun toString(): String {
    // A null label or details prints as the text null, since string templates render null that
    // way.
    return "${strings[0x2]}$label${strings[0x4]}$details"
  }

  companion object {

    private val strings: Array<String> = decodeStrings()

    // Builds the string table from its two packed segments
    private fun decodeStrings(): Array<String> {
      val ret: Array<String> = Array(5) { "" }

      var count = 0
      var data = ""
      var dataLength = data.length
      var chunkLength = '\u0004'.code
      var position = -1
      var key = 50
      var lastSegment = false

      // The char right after each chunk holds the next chunk's length. Once the first segment is
      // used up, the loop switches to the second segment with a new key.
      while (true) {
        position++
        val chunk = data.substring(position, position + chunkLength)
        ret[count++] = decrypt(key, unmask(chunk))

        position += chunkLength
        if (position < dataLength) {
          chunkLength = data[position].code
          continue
        }
        if (lastSegment) break

        data = ""
        dataLength = data.length
        chunkLength = '\n'.code
        position = -1
        key = 32
        lastSegment = true
      }

      return ret
    }

    private fun unmask(chunk: String): CharArray {
      val chars = chunk.toCharArray()
      if (chars.size < 2) {
        // Only single-character chunks get this extra XOR.
        chars[0] = (chars[0].code xor 0x53).toChar()
      }
      return chars
    }

    private fun decrypt(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 113
          1 -> 9
          2 -> 5
          3 -> 46
          4 -> 26
          5 -> 3
          else -> 83
        }
        // With key 50 at index 0, the char is XORed with 50 xor 113 = 67; index 7 reuses the
        // index-0 mask.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }

  }
}
