/*
 * Accepts names starting with strings[1] when dir exists as a file or directory. The three-entry
 * string table is decoded once, when the object is first used.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter

private object NamePrefixFilter : FilenameFilter {

  private val strings: Array<String> = decodeStrings()

  override fun accept(dir: File, name: String): Boolean {
    // The isFile/isDirectory test is on dir, not on the named entry, so it gives the same answer
    // for every name listed from one directory.
    return (name.startsWith(strings[1]) && (dir.isFile || dir.isDirectory))
  }

  // Unpacks a block of length-prefixed encoded strings
  @Suppress("UNCHECKED_CAST")
  private fun decodeStrings(): Array<String> {
    val result = arrayOfNulls<String>(3)
    val data = ""
    var count = 0
    // The first chunk is 4 characters long; each later length is the code of the character after
    // the previous chunk.
    var length = 4
    var pos = -1
    while (true) {
      pos++
      result[count++] = decode(4, data.substring(pos, pos + length))
      pos += length
      if (pos >= data.length) break
      length = data[pos].code
    }
    return result as Array<String>
  }

  private fun decode(key: Int, chunk: String): String {
    val chars = chunk.toCharArray()
    if (chars.size < 2) {
      // A one-character chunk is xored with 0x65 before the positional masks.
      chars[0] = (chars[0].code xor 0x65).toChar()
    }
    for (i in chars.indices) {
      val mask = when (i % 7) {
        0 -> 104
        1 -> 119
        2 -> 85
        3 -> 4
        4 -> 117
        5 -> 97
        else -> 101
      }
      chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }

}
