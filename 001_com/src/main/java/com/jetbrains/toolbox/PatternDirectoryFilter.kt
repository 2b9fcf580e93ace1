/*
 * Accepts a file only when Bn, built from the prefix followed by decoded table entry 0, gives true
 * from a for the file's name, and the file is a directory. The table is decoded once at class load
 * in chunks. Each chunk's length is taken from the character that follows the previous chunk.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter
import kotlin.text.Bn

internal class PatternDirectoryFilter(private val prefix: String) : FileFilter {
  /**
   * The table holds three entries filled by one pass with seed 78 and a first chunk of two
   * characters.
   */
  companion object {
    // Strings are kept encoded and decoded once when the class is loaded.
    private val strings = arrayOfNulls<String>(3).also { fillTable(it, 0, 78, "", 2) }

    private fun fillTable(table: Array<String?>, start: Int, seed: Int, encoded: String, firstChunk: Int): Int {
      var count = start
      var chunk = firstChunk
      var index = -1
      while (true) {
        index++
        table[count++] = decode(seed, prepare(encoded.substring(index, index + chunk)))
        index += chunk
        if (index >= encoded.length) return count
        chunk = encoded[index].code
      }
    }

    private fun prepare(value: String): CharArray {
      val chars = value.toCharArray()
      if (chars.size < 2) chars[0] = (chars[0].code xor 0x6f).toChar()
      return chars
    }

    private fun decode(seed: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val key = when (index % 7) {
          0 -> 49
          1 -> 73
          2 -> 101
          3 -> 61
          4 -> 108
          5 -> 7
          else -> 111
        }
        chars[index] = (chars[index].code xor (seed xor key)).toChar()
      }
      return String(chars).intern()
    }
  }
  /**
   * Because of the short-circuit, isDirectory is queried only for names that pass the name check.
   */
  override fun accept(file: File): Boolean = Bn(prefix + strings[0]).a(file.name) && file.isDirectory
}
