/*
 * Asks the update manager to notify about an item: each invocation wraps this object in a
 * NotifyApplicationEventLambda and passes it to notifyApplication. The callback can then reach
 * item through this instance. The companion decodes a two-slot string table once at class load.
 */
package com.jetbrains.toolbox

internal class NotifyApplicationLambda(
  private val updateManager: UpdateManager,
  val item: ChannelItem,
) {
  suspend operator fun invoke() {
    // A new callback object is built on every call, and it keeps a reference to this instance
    // rather than to the item itself.
    updateManager.notifyApplication(NotifyApplicationEventLambda(this))
  }

  companion object {
    private val strings: Array<String>

    // Encoded string table: each entry is prefixed by its length and decoded once on class load.
    init {
      val decoded = arrayOfNulls<String>(2)
      var count = 0
      val encoded = ""
      val length = encoded.length
      var chunk = '\n'.code
      var pos = -1
      while (true) {
        pos++
        decoded[count++] = decode(126, prepare(encoded.substring(pos, pos + chunk)))
        pos += chunk
        if (pos >= length) {
          break
        }
        // Each entry's length is the code of the char that follows the previous entry.
        chunk = encoded[pos].code
      }
      @Suppress("UNCHECKED_CAST")
      strings = decoded as Array<String>
    }

    private fun prepare(value: String): CharArray {
      val chars = value.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0xf).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 123
          1 -> 64
          2 -> 72
          3 -> 92
          4 -> 67
          5 -> 126
          else -> 15
        }
        // With key 126, index 0 uses mask 123, so that char is XORed with 126 xor 123 = 5.
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
