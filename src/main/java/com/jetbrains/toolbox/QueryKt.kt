/*
 * Exposes ERROR_MESSAGE, which is decoded once at file load with key 109 through a
 * single-character XOR step and a seven-position mask.
 */
package com.jetbrains.toolbox

public val ERROR_MESSAGE: kotlin.String = decodeString(109, decodeChars(""))

private fun decodeChars(value: String): CharArray {
  val chars = value.toCharArray()
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 2).toChar()
  }
  return chars
}

private fun decodeString(key: Int, chars: CharArray): String {
  for (i in chars.indices) {
    // Position 7 wraps back to slot 0, so under key 109 it is XORed with 109 xor 103.
    val mask = when (i % 7) {
      0 -> 103
      1 -> 80
      2 -> 105
      3 -> 110
      4 -> 9
      5 -> 71
      else -> 2
    }
    chars[i] = (chars[i].code xor (key xor mask)).toChar()
  }
  return String(chars).intern()
}
