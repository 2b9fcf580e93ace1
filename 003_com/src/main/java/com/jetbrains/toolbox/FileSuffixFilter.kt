/*
 * Keeps only directory entries whose names end with one fixed suffix. The suffix comes from a
 * small string table that is decoded once, when the object is first used, and afterwards only
 * accept reads it.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter

object FileSuffixFilter : FilenameFilter {
  private val strings: Array<String> = decodeStrings()

  // Builds the string table from a length-prefixed encoded segment.
  private fun decodeStrings(): Array<String> {
    val result: Array<String?> = arrayOfNulls(2)
    val encoded = ""
    var count = 0
    var length = 4
    var pos = 0
    while (true) {
      result[count++] = decodeChars(76, prepareChars(encoded.substring(pos, pos + length)))
      pos += length
      if (pos >= encoded.length) break
      // After the first segment, the length of each segment is the code of the single char just
      // before it. The loop therefore alternates between reading one length char and reading that
      // many encoded chars.
      length = encoded[pos].code
      pos++
    }
    @Suppress("UNCHECKED_CAST")
    return result as Array<String>
  }

  private fun prepareChars(value: String): CharArray {
    val chars = value.toCharArray()
    if (chars.size < 2) chars[0] = (chars[0].code xor 0x5b).toChar()
    return chars
  }

  private fun decodeChars(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      val mask = when (i % 7) {
        0 -> 11
        1 -> 14
        2 -> 44
        3 -> 9
        4 -> 104
        5 -> 80
        else -> 91
      }
      // Each char is XORed with the key combined with a mask that repeats every seven positions,
      // so the same char decodes differently at different offsets.
      chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }

  override fun accept(path: File?, name: String?): Boolean {
    return name!!.endsWith(strings[0])
  }
}
