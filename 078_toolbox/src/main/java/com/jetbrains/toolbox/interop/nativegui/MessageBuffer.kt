/*
 * Holds a byte array for passing between coroutines, and getData hands out that same array. Its
 * companion decodes one private string when the class initialises.
 */
package com.jetbrains.toolbox.interop.nativegui

class MessageBuffer(private val buffer: ByteArray) {
  /**
   * This returns the stored reference, not a copy, so changes by the caller show up in the buffer.
   */
  fun getData(): ByteArray {
    return buffer
  }

  companion object {

    /**
     * Computed once, with seed 34, when the companion initialises.
     */
    private val messageBufferParam = decodeString(34, decodeChars(""))

    // XORs every character with the seed and a key that repeats every seven positions
    private fun decodeString(seed: Int, chars: CharArray): String {
      for (index in chars.indices) {
        chars[index] = (chars[index].code xor (seed xor when (index % 7) {
          0 -> 89
          1 -> 41
          2 -> 51
          3 -> 60
          4 -> 39
          5 -> 40
          else -> 52
        })).toChar()
      }
      return String(chars).intern()
    }

    private fun decodeChars(str: String): CharArray {
      val chars: CharArray = str.toCharArray()
      // A one-character input is XORed with 52, the index-6 key, and longer inputs are returned as
      // they are.
      if (chars.size < 2) chars[0] = (chars[0].code xor 52).toChar()
      return chars
    }


  }
}
