/*
 * Accepts names that start with strings[0] and that name a directory inside dir. The three-entry
 * string table is decoded once, when the object is first used.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter

private object DirectoryPrefixFilter : FilenameFilter {

  private val strings: Array<String> = decodeStrings()

  override fun accept(dir: File, name: String): Boolean {
    // The prefix test runs first, so the disk is queried only for names that match.
    return (name.startsWith(strings[0]) && File(dir, name).isDirectory)
  }

  // Unpacks a block of length-prefixed encoded strings
  @Suppress("UNCHECKED_CAST")
  private fun decodeStrings(): Array<String> {
    val result = arrayOfNulls<String>(3)
    val data = ""
    var count = 0
    // The first chunk is 4 characters long; each later length is the code of the character right
    // after the previous chunk.
    var length = 4
    var pos = -1
    while (true) {
      pos++
      result[count++] = decode(37, data.substring(pos, pos + length))
      pos += length
      if (pos >= data.length) break
      length = data[pos].code
    }
    return result as Array<String>
  }

  private fun decode(key: Int, chunk: String): String {
    val chars = chunk.toCharArray()
    if (chars.size < 2) {
      // A one-character chunk is xored with 0x5b before the positional masks.
      chars[0] = (chars[0].code xor 0x5b).toChar()
    }
    for (i in chars.indices) {
      val mask = when (i % 7) {
        0 -> 97
        1 -> 106
        2 -> 30
        3 -> 89
        4 -> 121
        5 -> 82
        else -> 91
      }
      chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }

}
