/*
 * Removes an account when invoked: it casts the stored request to AccountSwitchState and passes
 * its accountId to the api's account manager. The companion decodes a two-slot string table once
 * at class load, and the first slice length is taken from a fixed char.
 */
package com.jetbrains.toolbox

internal class ServiceRequestLambda(
  private val api: Api,
  private val request: AbstractAction,
) {
  suspend operator fun invoke() {
    // The cast throws ClassCastException if request is not an AccountSwitchState, so this must be
    // built with that subtype.
    api.accountManager.removeAccount((request as AccountSwitchState).accountId)
  }

  companion object {
    private val strings: Array<String>

    // Encoded string table: each entry is prefixed by its length and decoded once on class load.
    init {
      val decoded = arrayOfNulls<String>(2)
      var count = 0
      val encoded = ""
      val length = encoded.length
      // The first slice is 47 chars long, the code of '/'; later lengths are read from the buffer
      // itself.
      var chunk = '/'.code
      var pos = -1
      while (true) {
        pos++
        decoded[count++] = decode(97, prepare(encoded.substring(pos, pos + chunk)))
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
        chars[0] = (chars[0].code xor 0xa).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 2
          1 -> 36
          2 -> 67
          3 -> 94
          4 -> 47
          5 -> 90
          else -> 10
        }
        // With key 97, index 2 uses mask 67, so that char is XORed with 97 xor 67 = 34.
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
