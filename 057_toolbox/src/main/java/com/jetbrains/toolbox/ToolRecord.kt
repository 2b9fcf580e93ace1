/*
 * Holds an enabled flag, an optional ToolboxItem and AppSettings, with value equality over all
 * three, a matching hash and a text form built from table entries. Its companion builds the
 * four-entry table once from two segments, using the same unpack, mask and unscramble steps.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ToolboxItem

class ToolRecord(private val enabled: Boolean, val state: ToolboxItem?, val settings: AppSettings) {
  override fun toString(): String {
    // Table entries 1 to 3 are placed before the three fields in turn.
    return "${strings[1]}$enabled${strings[2]}$state${strings[3]}$settings"
  }

  override fun hashCode(): Int {
    // With enabled true, state null and settings hash h, the result goes 1, then 31, then 961 + h.
    // equals compares the same three fields, so equal records always get equal hashes.
    var result = if (enabled) 1 else 0
    result = 31 * result + (state?.hashCode() ?: 0)
    result = 31 * result + settings.hashCode()
    return result
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ToolRecord) return false

    if (enabled != other.enabled) return false
    if (state != other.state) return false
    if (settings != other.settings) return false

    return true
  }

  companion object {
    private val strings: Array<String> = unpackStrings(4, Triple("", 5, 21), Triple("", 13, 40))

    // Packed string table: two segments with their own key; every entry after the first is prefixed by its length
    private fun unpackStrings(count: Int, vararg segments: Triple<String, Int, Int>): Array<String> {
      val table = arrayOfNulls<String>(count)
      var next = 0
      for ((packed, firstLength, key) in segments) {
        var length = firstLength
        var pos = -1
        while (true) {
          pos++
          table[next++] = unscramble(key, maskShort(packed.substring(pos, pos + length)))
          pos += length
          if (pos >= packed.length) break
          length = packed[pos].code
        }
      }
      @Suppress("UNCHECKED_CAST")
      return table as Array<String>
    }

    private fun maskShort(text: String): CharArray {
      val chars = text.toCharArray()
      // Only one-character entries get the extra xor with 0x16; longer ones go straight to
      // unscramble.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x16).toChar()
      }
      return chars
    }

    private fun unscramble(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val salt = when (i % 7) {
          0 -> 31
          1 -> 41
          2 -> 62
          3 -> 58
          4 -> 84
          5 -> 1
          else -> 22
        }
        chars[i] = (chars[i].code xor (key xor salt)).toChar()
      }
      return String(chars).intern()
    }
  }
}
