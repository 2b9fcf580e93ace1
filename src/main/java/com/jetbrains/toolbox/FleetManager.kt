/*
 * Decodes the application type string when the file loads, using its own XOR pattern. Also defines
 * a fixed number of builds to keep.
 */
package com.jetbrains.toolbox

@JvmField
val FLEET_APPLICATION_TYPE: String = decodeString(109, toDecodeChars(""))

private const val BUILDS_NUMBER_TO_SAVE = 5

private fun toDecodeChars(s: String): CharArray {
  val chars = s.toCharArray();
  if (chars.size < 0x2) chars[0x0] = (chars[0x0].code xor 0x4).toChar()
  return chars
}

/**
 * Works like the other decodeString, but with a different seven-value pattern. Here the key is 109
 * for every char.
 */
private fun decodeString(key: Int, chars: CharArray): String {
  run {
    val size = chars.size
    var index = 0
    while (index < size) {
      chars[index] = (chars[index].code xor (key xor when {
        index % 7 == 0 -> 69
        index % 7 == 1 -> 88
        index % 7 == 2 -> 35
        index % 7 == 3 -> 13
        index % 7 == 4 -> 15
        index % 7 == 5 -> 76
        else -> 4
      })).toChar()
      ++index
    }
  }
  return (String(chars) as java.lang.String).intern()
}
