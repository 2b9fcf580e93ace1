/*
 * Builds a description string once, on first access to the object. It joins a prefix from its
 * table, the value of the system property named by the second table entry, and a closing
 * parenthesis.
 */
package com.jetbrains.toolbox

object SystemPropertyInfo {
  val description: String

  init {
    val s = arrayOfNulls<String>(2)
    decodeBlock("", 19, 8, s)
    // System.getProperty returns null for an unset property, and the concatenation then inserts
    // "null".
    description = s[0] + System.getProperty(s[1]) + ")"
  }

  // the block holds length-prefixed chunks, the first chunk's length is passed in
  private fun decodeBlock(block: String, firstLength: Int, key: Int, out: Array<String?>) {
    var index = 0
    var position = 0
    var length = firstLength
    while (true) {
      out[index++] = decode(key, prepare(block.substring(position, position + length)))
      position += length
      if (position >= block.length) {
        return
      }
      length = block[position].code
      position++
    }
  }

  private fun prepare(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
      // This uses the same chunk scheme as the other tables, but with its own key, mask set and
      // single-char XOR of 0x74.
      chars[0] = (chars[0].code xor 0x74).toChar()
    }
    return chars
  }

  private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      val mask = when (i % 7) {
        0 -> 102
        1 -> 39
        2 -> 38
        3 -> 104
        4 -> 98
        5 -> 44
        else -> 116
      }
      chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
