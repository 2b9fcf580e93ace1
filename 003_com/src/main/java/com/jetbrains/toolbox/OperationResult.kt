/*
 * Holds a mutable success flag, and toString prints a prefix decoded once when the class loads,
 * followed by the flag's value.
 */
package com.jetbrains.toolbox

/**
 * Tells whether an operation succeeded.
 */
data class OperationResult(var successful: Boolean = false) {

  override
  fun toString() = prefix + successful + ""

  companion object {
    private
    val prefix = decode(21, toChars(""))

    private
    fun toChars(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].toInt() xor 0x28).toChar()
      }
      return chars
    }

    private
    /**
     * Each char is XORed with key xor a mask chosen by position mod 7; with key 21, position 0
     * uses 21 xor 79 = 90.
     */
    fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 79
          1 -> 120
          2 -> 79
          3 -> 36
          4 -> 88
          5 -> 42
          else -> 40
        }
        chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
