/*
 * Function that trims whitespace from a string and then deletes every occurrence of entry 1 of its
 * string table. That table is filled once, when the object initialises, by decoding
 * length-prefixed pieces.
 */
package com.jetbrains.toolbox

private object StringTrimmer : (String) -> String {

  private val strings = Array(2) { "" }

  init {
    unpack("", 28, 2)
  }

  /**
   * Decodes length-prefixed entries of [blob] into [strings].
   */
  private fun unpack(blob: String, firstLength: Int, key: Int) {
    var index = 0
    var length = firstLength
    var pos = -1
    while (true) {
      pos++
      strings[index++] = decode(key, mask(blob.substring(pos, pos + length)))
      pos += length
      if (pos >= blob.length) return
      length = blob[pos].code
    }
  }

  private fun mask(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
      // This XOR applies only to a piece of fewer than two characters.
      chars[0] = (chars[0].code xor 4).toChar()
    }
    return chars
  }

  private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      val salt = when (i % 7) {
        0 -> 65
        1 -> 43
        2 -> 34
        3 -> 23
        4 -> 57
        5 -> 84
        else -> 4
      }
      chars[i] = (chars[i].code xor (key xor salt)).toChar()
    }
    return String(chars).intern()
  }

  override fun invoke(s: String): String {
    // trim runs first, so text that sits at an edge only after trimming is still removed, and
    // replace removes all occurrences, not just the first.
    return s.trim().replace(strings[1], "")
      .replace("", "")
  }
}
