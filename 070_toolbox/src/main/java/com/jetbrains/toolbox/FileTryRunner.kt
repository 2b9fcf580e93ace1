/*
 * Runs the program at strings[2] with two arguments, strings[1] and the given file's absolute
 * path, and reports whether the run ended without throwing. The string table is decoded once, when
 * the companion loads.
 */
package com.jetbrains.toolbox

import java.io.File

class FileTryRunner private constructor() {

  internal fun tryExecute(file: File): Boolean {
    // A true result means only that runWithTimeout returned; its return value is not checked.
    return try { ProcessRunner.runWithTimeout(File(strings[2]), listOf(strings[1], file.absolutePath))
      true
    } catch (e: Throwable) {
      // silent
      false
    }
  }

  companion object {
    private val strings: Array<String> = decodeStrings()

    // Unpacks a block of length-prefixed encoded strings
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
      val result = arrayOfNulls<String>(3)
      val data = ""
      var count = 0
      // The first chunk spans 4 characters; each next length is the code of the character after
      // the previous chunk.
      var length = 4
      var pos = -1
      while (true) {
        pos++
        result[count++] = decode(82, data.substring(pos, pos + length))
        pos += length
        if (pos >= data.length) break
        length = data[pos].code
      }
      return result as Array<String>
    }

    private fun decode(key: Int, chunk: String): String {
      val chars = chunk.toCharArray()
      if (chars.size < 2) {
        // A one-character chunk is xored with 0x1f before the positional masks.
        chars[0] = (chars[0].code xor 0x1f).toChar()
      }
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 92
          1 -> 8
          2 -> 67
          3 -> 63
          4 -> 81
          5 -> 56
          else -> 31
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

}
