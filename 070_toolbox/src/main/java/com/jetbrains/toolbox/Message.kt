/*
 * A serializable title-and-text pair whose toString wraps both fields with entries from a string
 * table that the companion builds once, when it is first loaded.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.Serializable

@Serializable
data class Message (val title: String = "", val text: String = "") {
  /**
   * Passing only a title reuses it as the text, so Message("x") equals Message("x", "x").
   */
  constructor(title: String = "") : this(title, title) {
  }

  override fun toString(): String {
    // The output is table entry 4, then the title, then table entry 0, then the text.
    return strings[4] + title + strings[0] + text + ""
  }

  companion object {
    private val strings: Array<String> = unpackStrings()

    // Builds the string table from two packed sources of length-prefixed, xor-masked segments
    private fun unpackStrings(): Array<String> {
      val table = arrayOfNulls<String>(8)
      var count = 0
      var packed = ""
      var segmentLength = 8
      var key = 124
      var position = 0
      var secondSource = false
      while (true) {
        // Each pass decodes one segment; the character after the segment gives the next segment's
        // length, and when the first source runs out, the loop moves to the second source with a
        // new length and key, stopping after that one.
        table[count++] = unmask(key, flipSingle(packed.substring(position, position + segmentLength)))
        position += segmentLength
        if (position < packed.length) {
          segmentLength = packed[position].code
          position++
        } else if (secondSource) {
          break
        } else {
          secondSource = true
          packed = ""
          segmentLength = 10
          key = 35
          position = 0
        }
      }
      @Suppress("UNCHECKED_CAST")
      return table as Array<String>
    }

    private fun flipSingle(segment: String): CharArray {
      val chars = segment.toCharArray()
      if (chars.size < 2) {
        // A segment of one character gets this extra xor before the shared mask.
        chars[0] = (chars[0].code xor 0x30).toChar()
      }
      return chars
    }

    private fun unmask(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // The mask repeats every seven characters, and each mask is combined with the caller's key
        // before it is applied.
        val mask = when (index % 7) {
          0 -> 86
          1 -> 98
          2 -> 32
          3 -> 29
          4 -> 125
          5 -> 67
          else -> 48
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
