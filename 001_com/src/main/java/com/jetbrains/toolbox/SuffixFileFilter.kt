/*
 * Accepts file names that end with the first entry of a string table, which the init block builds
 * once from packed data. FileEntryCollector uses it as the listFiles filter when it picks property
 * files.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter

internal object SuffixFileFilter : FilenameFilter {
  private val strings : Array<String>

  // Decodes the packed string table
  init {
    val table = arrayOfNulls<String>(2)
    var count = 0
    val data = ""
    val length = data.length
    var chunk = 8
    var index = -1
    // Each chunk's characters are XORed with 2 combined with a mask chosen by index modulo 7, and
    // the character after a chunk gives the next chunk's length.
    while (true) {
      index++
      table[count++] = decode(2, prepare(data.substring(index, index + chunk)))
      index += chunk
      if (index >= length) break
      chunk = data[index].code
    }
    strings = table as Array<String>
  }

  override fun accept(file: File?, s: String): Boolean {
    // The directory argument is ignored, and only the name's ending is compared, with case
    // counted.
    return s.endsWith(strings[0])
  }

  private fun prepare(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x24).toChar()
    }
    return chars
  }

  private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      val mask = when (i % 7) {
        0 -> 33
        1 -> 8
        2 -> 22
        3 -> 121
        4 -> 27
        5 -> 126
        else -> 36
      }
      chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
