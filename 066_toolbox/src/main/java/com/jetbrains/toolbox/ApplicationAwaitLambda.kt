/*
 * Reports progress through the ProgressReporter given at construction each time it is invoked as a
 * suspend function. A companion object builds a string table once when the class loads, walking a
 * length-prefixed buffer and passing each slice through prepare and then decode.
 */
package com.jetbrains.toolbox

internal class ApplicationAwaitLambda(
  private val handler: ProgressReporter,
) {
  /**
   * The Unit argument is never read; the call only forwards to report.
   */
  suspend operator fun invoke(unit: Unit) {
    handler.report()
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
        // Steps past the length char so the slice starts at the entry's first char; the first
        // entry's length comes from the starting chunk value instead.
        pos++
        decoded[count++] = decode(59, prepare(encoded.substring(pos, pos + chunk)))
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
        chars[0] = (chars[0].code xor 0x10).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // The mask repeats every seven positions, so with key 59, index 8 uses mask 110 and that
        // char is XORed with 59 xor 110 = 85.
        val mask = when (index % 7) {
          0 -> 86
          1 -> 110
          2 -> 53
          3 -> 101
          4 -> 10
          5 -> 99
          else -> 16
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
