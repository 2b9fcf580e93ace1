/*
 * Exposes the name, version, tags and root of a wrapped node, looking each one up by a key from a
 * string table that the companion builds once. Every getter reads the node again on each access,
 * and nothing is cached.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class PatchInfo(private val node: fR) {
  /**
   * The name is read again and compared with the empty string on each call.
   */
  val hasName: Boolean
    get() = name != ""

  val name: String
    get() = node.a(STRINGS[5]).string()

  val version: String
    get() = node.a(STRINGS[3]).string()

  /**
   * Textual entries of the list node; non-text entries are skipped.
   */
  val tags: List<String>
    get() {
      val localMessages = node.a(STRINGS[2])

      // A missing list gives an empty list, so callers never see null here.
      return if (localMessages != null) {
        localMessages.mapNotNull { node -> if (node.l()) node.string() else null }
      } else {
        emptyList()
      }
    }

  val root: fR
    get() = node.B()

  companion object {
    // This is filled when the companion initializes, before any getter can use indices 2, 3 or 5.
    private val STRINGS: Array<String> = decodeStrings()

    // Builds the string table from two length-prefixed segments.
    private fun decodeStrings(): Array<String> {
      val table = arrayOfNulls<String>(6)
      // The returned index is the first free slot, so the second segment continues the table
      // instead of overwriting it.
      val next = decodeSegment("", 17, 42, table, 0)
      decodeSegment("", 6, 19, table, next)
      @Suppress("UNCHECKED_CAST")
      return table as Array<String>
    }

    // The first entry's length is passed in. After that, the char code just past each entry gives
    // the length of the next one, until the offset reaches the end of data. The index after the
    // last filled slot is returned.
    private fun decodeSegment(data: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
      var index = start
      var length = firstLength
      var offset = 0
      while (true) {
        table[index++] = decode(key, unmask(data.substring(offset, offset + length)))
        offset += length
        if (offset >= data.length) {
          break
        }
        length = data[offset].code
        offset++
      }
      return index
    }

    private fun unmask(value: String): CharArray {
      val chars = value.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x2b).toChar()
      }
      return chars
    }

    // Each char is XORed with key xor salt, where the salt depends on the position mod 7. The
    // result is interned so that equal strings share one instance.
    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val salt = when (i % 7) {
          0 -> 63
          1 -> 36
          2 -> 125
          3 -> 80
          4 -> 39
          5 -> 38
          else -> 43
        }
        chars[i] = (chars[i].code xor (key xor salt)).toChar()
      }
      return String(chars).intern()
    }
  }
}
