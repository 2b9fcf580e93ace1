/*
 * Maps a File to the last element of its path, as File.getName returns it; the strings table is
 * decoded when the object initializes.
 */
package com.jetbrains.toolbox

import java.io.File

private object FileNameGetter : (File) -> String {
  @Suppress("UNCHECKED_CAST")
  private val strings: Array<String> = arrayOfNulls<String>(2).also { decodeInto(it, 0, "", 2, 99) } as Array<String>

  override fun invoke(file: File): String {
    // No disk access is involved, so the file need not exist; new File("/a/b.txt") yields "b.txt".
    return file.getName()
  }

  // Entries are length-prefixed; the length of the first entry is given by the caller.
  private fun decodeInto(result: Array<String?>, start: Int, data: String, firstLength: Int, key: Int): Int {
    var index = start
    var length = firstLength
    var pos = 0
    while (true) {
      result[index++] = decode(key, data.substring(pos, pos + length))
      pos += length
      if (pos >= data.length) break
      length = data[pos].toInt()
      pos++
    }
    // Returns one past the last slot written, so a chained call can fill the slots that follow.
    return index
  }

  private fun decode(key: Int, text: String): String {
    val chars = text.toCharArray()
    if (chars.size < 2) chars[0] = (chars[0].toInt() xor 0xd).toChar()
    for (i in chars.indices) {
      val mask = when (i % 7) {
        0 -> 77
        1 -> 45
        2 -> 61
        3 -> 26
        4 -> 27
        5 -> 7
        else -> 13
      }
      chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
