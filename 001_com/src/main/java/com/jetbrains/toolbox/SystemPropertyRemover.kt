/*
 * Callback that deletes one property from an OptionsFile, using entry 1 of a two-entry string
 * table as its name. The table is decoded once, when the object initialises, from a
 * length-prefixed blob.
 */
package com.jetbrains.toolbox

/**
 * Removes a property from the options file.
 */
private object SystemPropertyRemover : (OptionsFile) -> Unit {

  private val strings = Array(2) { "" }

  init {
    unpack("", 2, 39)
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
      // A piece's length is one character code, so each piece after the first is at most 65535
      // characters long.
      length = blob[pos].code
    }
  }

  private fun mask(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x21).toChar()
    }
    return chars
  }

  private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      val salt = when (i % 7) {
        0 -> 84
        1 -> 112
        2 -> 79
        3 -> 44
        4 -> 23
        5 -> 5
        else -> 33
      }
      chars[i] = (chars[i].code xor (key xor salt)).toChar()
    }
    // intern makes equal decoded strings share a single instance.
    return String(chars).intern()
  }

  override fun invoke(file: OptionsFile) {
    file.removeProperty(strings[1])
  }
}
