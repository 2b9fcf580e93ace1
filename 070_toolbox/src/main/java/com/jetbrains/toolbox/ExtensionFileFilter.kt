/*
 * Accepts only regular files whose extension equals strings[1]. The two-entry string table is
 * decoded once, when the object is first used.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

private object ExtensionFileFilter : FileFilter {

  private val strings: Array<String> = decodeStrings()

  override fun accept(file: File): Boolean {
    // File.extension is the text after the last dot in the name, and the comparison is
    // case-sensitive.
    return (file.isFile && file.extension == strings[1])
  }

  // Unpacks a block of length-prefixed encoded strings
  @Suppress("UNCHECKED_CAST")
  private fun decodeStrings(): Array<String> {
    val result = arrayOfNulls<String>(2)
    val data = ""
    var count = 0
    // The first chunk is two characters long; each later length comes from the character following
    // the previous chunk.
    var length = 2
    var pos = -1
    while (true) {
      pos++
      result[count++] = decode(14, data.substring(pos, pos + length))
      pos += length
      if (pos >= data.length) break
      length = data[pos].code
    }
    return result as Array<String>
  }

  private fun decode(key: Int, chunk: String): String {
    val chars = chunk.toCharArray()
    if (chars.size < 2) {
      // A one-character chunk gets an extra xor with 0x18 before the positional masks.
      chars[0] = (chars[0].code xor 0x18).toChar()
    }
    for (i in chars.indices) {
      val mask = when (i % 7) {
        0 -> 2
        1 -> 68
        2 -> 8
        3 -> 56
        4 -> 121
        5 -> 109
        else -> 24
      }
      chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }

}
