/*
 * Sets one VM option property to what ComponentUpdater.NONE.store returns for the file. The
 * companion object decodes the property name once, when the class loads.
 */
package com.jetbrains.toolbox

import java.io.File

internal class FilePathWriter(private val file: File) : (VmOptions) -> Unit {

  override fun invoke(vmOptions: VmOptions) {
    vmOptions.setProperty(strings[1], ComponentUpdater.NONE.store(file))
  }

  companion object {
    private val strings: Array<String>

    init {
      val decoded = Array(2) { "" }
      val source = ""
      var index = 0
      // The first chunk has two characters, every later one is preceded by its length
      var length = 2
      var position = -1
      // Each pass fills the next slot, then leaves position on the length character of the
      // following chunk, or past the end of the source.
      while (true) {
        position++
        decoded[index++] = decode(53, prepare(source.substring(position, position + length)))
        position += length
        if (position >= source.length) break
        length = source[position].toInt()
      }
      strings = decoded
    }

    private fun prepare(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].toInt() xor 0x51).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 90
          1 -> 124
          2 -> 17
          3 -> 91
          4 -> 76
          5 -> 119
          else -> 81
        }
        // Every character is XORed with key xor a mask picked by its index modulo seven, and the
        // result is interned.
        chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

}
