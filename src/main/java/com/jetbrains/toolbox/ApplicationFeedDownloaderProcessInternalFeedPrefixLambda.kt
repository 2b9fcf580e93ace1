/*
 * Builds a message from a decoded prefix and a token exception's message, deferring the
 * concatenation until invoke. The prefix is decoded once for the class and shared by all
 * instances.
 */
package com.jetbrains.toolbox

private class ApplicationFeedDownloaderProcessInternalFeedPrefixLambda(
  private val tokenException: Throwable,
) : Function0<String> {
  /**
   * A null exception message is appended as the text null.
   */
  override fun invoke() = prefix + tokenException.message

  companion object {
    private val prefix = decodeString(40, prepareChars(""))
  }
}

private fun prepareChars(s: String): CharArray {
  val chars = s.toCharArray()
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 0x19).toChar()
  }
  return chars
}

// Removes the XOR mask from each character using the key and a 7-step pad.
private fun decodeString(key: Int, chars: CharArray): String {
  for (i in chars.indices) {
    val pad = when (i % 7) {
      // Example: with key 40, index 0 is XORed with 40 xor 14, which is 38.
      0 -> 14
      1 -> 100
      2 -> 28
      3 -> 106
      4 -> 98
      5 -> 115
      else -> 25
    }
    chars[i] = (chars[i].code xor (key xor pad)).toChar()
  }
  return String(chars).intern()
}
