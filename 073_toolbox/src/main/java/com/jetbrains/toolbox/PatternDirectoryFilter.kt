/*
 * Accepts directories whose whole name matches a caller-given pattern extended with a decoded
 * suffix. The suffix comes from a strings table decoded once in the companion.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

class PatternDirectoryFilter(private val pattern: String) : FileFilter {
  /**
   * The regex is built on each call and must match the entire name. An invalid pattern throws from
   * toRegex, and && skips the directory check when the name fails to match.
   */
  override fun accept(f: File): Boolean = (pattern + strings[0]).toRegex().matches(f.name) && f.isDirectory

  companion object {
    // Strings are stored encrypted and decoded once at class load.
    private val strings: Array<String> = run {
      val result = Array(3) { "" }
      var count = 0
      val data = ""
      // A single segment under seed 54, starting with a 2-character chunk.
      var chunkLength = 2
      var pos = -1
      while (true) {
        pos++
        result[count++] = decrypt(54, unmask(data.substring(pos, pos + chunkLength)))
        pos += chunkLength
        if (pos >= data.length) break
        chunkLength = data[pos].code
      }
      result
    }

    private fun unmask(s: String): CharArray {
      val chars = s.toCharArray()
      // Single-character chunks get an extra XOR with 0x5d.
      if (chars.size < 2) chars[0] = (chars[0].code xor 0x5d).toChar()
      return chars
    }

    private fun decrypt(seed: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 67
          1 -> 68
          2 -> 55
          3 -> 124
          4 -> 6
          5 -> 29
          else -> 93
        }
        chars[i] = (chars[i].code xor (seed xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
