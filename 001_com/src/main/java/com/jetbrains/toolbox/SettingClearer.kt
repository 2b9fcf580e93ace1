/*
 * Callback that removes one property from an OptionsFile. The property name is entry 1 of a
 * two-entry string table, which the object fills once through unpack, mask and decode when it
 * initialises.
 */
package com.jetbrains.toolbox

/**
 * Removes a property from the options file.
 */
private object SettingClearer : (OptionsFile) -> Unit {

  private val strings = Array(2) { "" }

  init {
    unpack("", 6, 51)
  }

  /**
   * Decodes length-prefixed entries of [blob] into [strings].
   */
  private fun unpack(blob: String, firstLength: Int, key: Int) {
    var index = 0
    var length = firstLength
    var pos = -1
    while (true) {
      // pos starts at -1, so this step lands on 0 for the first piece and skips over the length
      // character before each later piece.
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
      chars[0] = (chars[0].code xor 0x6e).toChar()
    }
    return chars
  }

  private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      val salt = when (i % 7) {
        0 -> 83
        1 -> 108
        2 -> 13
        3 -> 125
        4 -> 75
        5 -> 3
        else -> 110
      }
      // The salt repeats every seven characters, so chars 0 and 7 get the same mask.
      chars[i] = (chars[i].code xor (key xor salt)).toChar()
    }
    return String(chars).intern()
  }

  override fun invoke(file: OptionsFile) {
    file.removeProperty(strings[1])
  }
}
