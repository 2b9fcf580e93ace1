/*
 * Filters directory listings to files whose names end with one fixed suffix, the second of two
 * strings decoded once when the object initialises; accept only reads that decoded array.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

@Suppress("UNCHECKED_CAST")
object ExtensionFileFilter : FileFilter {

  private val strings: Array<String>

  init {
    val decoded = arrayOfNulls<String>(2)
    var count = 0
    val encoded = ""
    val length = encoded.length
    // The first chunk's length is fixed here, and each later length is read from the character
    // just before its chunk.
    var chunkLength = '\u0006'.code
    var index = -1
    // Each chunk is preceded by its length
    while (true) {
      index++
      decoded[count++] = decode(30, prepare(encoded.substring(index, index + chunkLength)))
      index += chunkLength
      if (index >= length) {
        break
      }
      chunkLength = encoded[index].code
    }
    strings = decoded as Array<String>
  }

  /**
   * Only the name's ending is checked, so a directory with a matching name also passes.
   */
  override fun accept(pathname: File): Boolean {
    val name = pathname.getName()
    return name.endsWith(strings[1])
  }

  private fun prepare(chunk: String): CharArray {
    val chars = chunk.toCharArray()
    // Single-character chunks carry an extra mask
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x6e).toChar()
    }
    return chars
  }

  private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      val mask = when (i % 7) {
        0 -> 31
        1 -> 81
        2 -> 39
        3 -> 122
        4 -> 109
        5 -> 89
        else -> 110
      }
      // Each character is XORed with key XOR a position mask that repeats every seven characters.
      chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
