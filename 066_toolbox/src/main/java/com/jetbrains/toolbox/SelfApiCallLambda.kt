/*
 * Sends a message through the Api with an ApiScope as its payload: invoking it passes entry 1 of
 * the decoded string table and the receiver to sendMessage. The three-slot table is filled once
 * when the companion initializes, one length-prefixed slice per loop pass.
 */
package com.jetbrains.toolbox

internal class SelfApiCallLambda(
  private val api: Api,
) {
  suspend operator fun invoke(receiver: ApiScope) {
    // Reads index 1, so the table must hold at least two decoded entries by the time this runs.
    api.sendMessage(strings[1], receiver)
  }

  companion object {
    private val strings: Array<String>

    // Encoded string table: each entry is prefixed by its length and decoded once on class load.
    init {
      // The array size caps how many entries the loop may write, and count advances once per
      // slice.
      val decoded = arrayOfNulls<String>(3)
      var count = 0
      val encoded = ""
      val length = encoded.length
      var chunk = '\n'.code
      var pos = -1
      while (true) {
        pos++
        decoded[count++] = decode(23, prepare(encoded.substring(pos, pos + chunk)))
        pos += chunk
        if (pos >= length) {
          break
        }
        chunk = encoded[pos].code
      }
      @Suppress("UNCHECKED_CAST")
      strings = decoded as Array<String>
    }

    private fun prepare(value: String): CharArray {
      val chars = value.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x63).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 127
          1 -> 124
          2 -> 51
          3 -> 120
          4 -> 26
          5 -> 96
          else -> 99
        }
        // With key 23, index 4 uses mask 26, so that char is XORed with 23 xor 26 = 13.
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
