/*
 * Accepts directories whose whole name matches the given pattern followed by a fixed suffix. The
 * suffix comes from a string table that is decoded once per class. The table is cut from one
 * packed input into segments whose lengths sit between them, and each segment is XORed with key
 * 126 mixed by character position.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

class PatternDirectoryFilter(private val pattern: String) : FileFilter {
  override fun accept(file: File) =
    Regex(pattern + strings[1]).matches(file.name) && file.isDirectory

  private companion object {
    val strings: Array<String> = decodeStrings()

    // Decodes the class's obfuscated string table.
    private fun decodeStrings(): Array<String> {
      val strings = Array(3) { "" }
      val packed = ""
      var count = 0
      var length = 7
      var index = -1
      while (true) {
        index++
        strings[count++] = decode(126, prepare(packed.substring(index, index + length)))
        index += length
        if (index >= packed.length) break
        length = packed[index].code
      }
      return strings
    }

    private fun prepare(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x31).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mix =
          when (index % 7) {
            0 -> 91
            1 -> 79
            2 -> 85
            3 -> 27
            4 -> 92
            5 -> 26
            else -> 49
          }
        chars[index] = (chars[index].code xor (key xor mix)).toChar()
      }
      return String(chars).intern()
    }
  }
}
