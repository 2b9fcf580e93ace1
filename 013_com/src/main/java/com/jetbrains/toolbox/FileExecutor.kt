/*
 * Runs an external program on a given file through ProcessFileManager.runWithTimeout. The program
 * and its fixed first argument come from a string table that is built when the object initializes,
 * and the file's absolute path is passed last. Callers get a Boolean instead of an exception.
 */
package com.jetbrains.toolbox

import java.io.File

object FileExecutor {
  fun execute(file: File): Boolean {
    try {
      // Any Throwable from the run, errors included, is caught and reported as false. True only
      // means that runWithTimeout returned without throwing.
      ProcessFileManager.runWithTimeout(File(strings[0]), listOf(strings[1], file.absolutePath))
      return true
    }
    catch (th: Throwable) {
      return false
    }
  }
  private val strings: Array<String>

  // Decodes the string table
  init {
    val stringArray = arrayOfNulls<String>(3)
    var stringIndex = 0
    val string = ""
    val length = string.length
    var chunkLength = '\u0007'.code
    var i = -1
    while (true) {
      i++
      stringArray[stringIndex++] = decode(67, prepare(string.substring(i, i + chunkLength)))
      i += chunkLength
      if (i >= length) break
      chunkLength = string[i].code
    }
    @Suppress("UNCHECKED_CAST")
    strings = stringArray as Array<String>
  }

  private fun prepare(value: String): CharArray {
    val chars = value.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 4).toChar()
    }
    return chars
  }

  private fun decode(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
      val mask = when (index % 7) {
        0 -> 108
        1 -> 58
        2 -> 127
        3 -> 63
        4 -> 13
        5 -> 18
        else -> 4
      }
      chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
