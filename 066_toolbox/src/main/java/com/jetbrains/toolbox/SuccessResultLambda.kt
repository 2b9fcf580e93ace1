/*
 * Reports a boolean and a message back over the Api: the incoming pair is split, wrapped in a
 * FeatureFlag and sent with entry 1 of the decoded string table as the first sendMessage argument.
 * The three-slot table is filled once at class load from a length-prefixed buffer.
 */
package com.jetbrains.toolbox

internal class SuccessResultLambda(
  private val api: Api,
) {
  suspend operator fun invoke(result: Pair<Boolean, String>) {
    // The pair's first value becomes success and its second becomes message, and FeatureFlag
    // receives them in that same order.
    val (success, message) = result
    api.sendMessage(strings[1], FeatureFlag(success, message))
  }

  companion object {
    private val strings: Array<String>

    // Encoded string table: each entry is prefixed by its length and decoded once on class load.
    init {
      val decoded = arrayOfNulls<String>(3)
      var count = 0
      val encoded = ""
      val length = encoded.length
      var chunk = '/'.code
      var pos = -1
      while (true) {
        pos++
        decoded[count++] = decode(43, prepare(encoded.substring(pos, pos + chunk)))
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
        // For a one-char entry, that char is first XORed with 0x66, and decode then applies its
        // own mask on top.
        chars[0] = (chars[0].code xor 0x66).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 90
          1 -> 93
          2 -> 109
          3 -> 101
          4 -> 14
          5 -> 59
          else -> 102
        }
        // With key 43, index 5 uses mask 59, so that char is XORed with 43 xor 59 = 16.
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
