/*
 * Accepts a file only when its name passes a regular expression made of the constructor's prefix
 * followed by one entry of a table decoded once in the companion object, and the file is a
 * directory. The table comes from cutting a length-prefixed string into chunks and xoring every
 * char with a seven-position repeating key.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

internal class PrefixedDirectoryFilter(
  private val prefix: String,
) : FileFilter {
  override fun accept(file: File): Boolean {
    val name = file.name
    // The name test runs before the directory test, so the filesystem is consulted only for names
    // that pass the pattern.
    if (!Regex("$prefix${encodedStrings[1]}").Za(name)) return false
    if (!file.isDirectory) return false
    return true
  }

  companion object {
    private val encodedStrings: Array<String> = buildEncoded("", 7)

    // The first chunk's length is given; every later chunk is preceded by a char holding its length.
    private fun buildEncoded(encoded: String, firstLength: Int): Array<String> {
      val chunks = mutableListOf<String>()
      var length = firstLength
      var offset = 0
      while (true) {
        chunks += decodeXorString(encoded.substring(offset, offset + length))
        offset += length
        if (offset >= encoded.length) break
        length = encoded[offset].code
        offset++
      }
      return chunks.toTypedArray()
    }

    private fun decodeXorString(encoded: String): String {
      val result = encoded.toCharArray()

      // A one-char chunk is xored with 54 here and then again by the loop below.
      if (result.size < 2) {
        result[0] = (result[0].code xor 54).toChar()
      }

      for (i in result.indices) {
        val key = when (i % 7) {
          0 -> 9
          1 -> 101
          2 -> 79
          3 -> 44
          4 -> 123
          5 -> 52
          else -> 54
        }

        // The effective mask is 94 xored with the position key, for example 94 xor 9 = 87 at index
        // 0.
        val origin = 94 xor key
        val shift = origin.toChar()
        val index = result[i]
        val value = index.code xor shift.code

        result[i] = value.toChar()
      }

      // Interning makes equal decoded chunks share one String instance.
      return String(result).intern()
    }
  }
}
