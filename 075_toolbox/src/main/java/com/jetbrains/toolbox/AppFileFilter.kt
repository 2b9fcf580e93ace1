/*
 * Accepts only regular files whose name ends with one string from a table built once when the
 * object initializes. The table comes from a packed string that is cut into length-prefixed
 * chunks; each chunk is XOR-decoded and interned.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

internal object AppFileFilter : FileFilter {
  /**
   * Filled before accept can run; accept reads only index 1.
   */
  private val strings: Array<String> = decodeStrings()

  override fun accept(f: File): Boolean {
    return f.isFile && f.name.endsWith(strings[1])
  }

  // Strings are kept encrypted and decoded once when the object is initialized.
  @Suppress("UNCHECKED_CAST")
  private fun decodeStrings(): Array<String> {
    val result = arrayOfNulls<String>(2)
    decodeInto(result, 0, "", 6, 38)
    return result as Array<String>
  }

  // Each chunk is prefixed by its length; the first chunk length is given.
  private fun decodeInto(target: Array<String?>, start: Int, data: String, firstLength: Int, key: Int): Int {
    var count = start
    var chunkLength = firstLength
    // Starting at -1 lets the increment at the top of the loop land on 0 for the first chunk and
    // skip the length character for every later chunk.
    var index = -1
    while (true) {
      index++
      target[count++] = decrypt(key, prepare(data.substring(index, index + chunkLength)))
      index += chunkLength
      // The return value is the next free slot in target.
      if (index >= data.length) return count
      chunkLength = data[index].code
    }
  }

  private fun prepare(s: String): CharArray {
    val chars = s.toCharArray()
    // Only one-character chunks get this extra XOR, applied before decrypt.
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x69).toChar()
    }
    return chars
  }

  private fun decrypt(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      // The mask repeats every 7 positions, so position 8 uses the same mask as position 1.
      val mask = when (i % 7) {
        0 -> 23
        1 -> 121
        2 -> 54
        3 -> 68
        4 -> 4
        5 -> 4
        else -> 105
      }
      chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
