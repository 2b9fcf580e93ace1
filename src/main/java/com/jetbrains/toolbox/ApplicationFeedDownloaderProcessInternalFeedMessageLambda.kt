/*
 * Supplies a fixed message as a no-argument function: the text is decoded once, when the object is
 * initialized, and every invoke returns that same string.
 */
package com.jetbrains.toolbox

private object ApplicationFeedDownloaderProcessInternalFeedMessageLambda : Function0<String> {
  private val message = decodeString(107, prepareChars(""))

  override fun invoke(): String = message
}

/**
 * Only one-character input is XORed with 5 here, before the per-position mask in decodeString.
 */
private fun prepareChars(s: String): CharArray {
  val chars = s.toCharArray()
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 5).toChar()
  }
  return chars
}

// Removes the XOR mask from each character using the key and a 7-step pad.
private fun decodeString(key: Int, chars: CharArray): String {
  // Example: with key 107, index 0 is XORed with 107 xor 101, which is 14.
  for (i in chars.indices) {
    val pad = when (i % 7) {
      0 -> 101
      1 -> 20
      2 -> 18
      3 -> 75
      4 -> 120
      5 -> 12
      else -> 5
    }
    chars[i] = (chars[i].code xor (key xor pad)).toChar()
  }
  return String(chars).intern()
}
