/*
 * Accepts file names that end in a fixed suffix, taken from a string table decoded when the object
 * initializes, and ignores the directory argument.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter

object SuffixFilenameFilter : FilenameFilter {
  private val strings: Array<String> = decodeStrings()

  /**
   * endsWith is case-sensitive, so a name that differs from the suffix only in letter case is
   * rejected.
   */
  override fun accept(file: File?, name: String): Boolean = name.endsWith(strings[1])

  // Decodes the class's obfuscated string table.
  private fun decodeStrings(): Array<String> {
    val strings = Array(2) { "" }
    val packed = ""
    var count = 0
    var length = 4
    var index = -1
    while (true) {
      index++
      strings[count++] = decode(112, prepare(packed.substring(index, index + length)))
      index += length
      if (index >= packed.length) break
      length = packed[index].code
    }
    return strings
  }

  private fun prepare(text: String): CharArray {
    val chars = text.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x73).toChar()
    }
    return chars
  }

  private fun decode(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
      val mix =
        when (index % 7) {
          0 -> 118
          1 -> 47
          2 -> 12
          3 -> 78
          4 -> 107
          5 -> 67
          else -> 115
        }
      chars[index] = (chars[index].code xor (key xor mix)).toChar()
    }
    return String(chars).intern()
  }
}
