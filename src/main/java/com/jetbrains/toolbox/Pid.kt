/*
 * Wraps a process id; toString puts a prefix, built once in the companion object, in front of the
 * number.
 */
package com.jetbrains.toolbox

data class Pid(val pid: Long) {
  override fun toString(): String {
    return prefix + pid + ""
  }
  companion object {
    private val prefix = decodeString(94/* 0x5e */, toMaskedChars(""))

    private fun toMaskedChars(data: String): CharArray {
      val chars = data.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0xe).toChar()
      }
      return chars
    }

    /**
     * Each character is XORed with key xor a mask chosen by position modulo 7; a one-character
     * input is first XORed with 0xe.
     */
    private fun decodeString(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 106
          1 -> 24
          2 -> 11
          3 -> 7
          4 -> 13
          5 -> 49
          else -> 14
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
