/*
 * Checks each message it receives with blankChecker.b. Only when that check returns true does it
 * run the callback and then pass a decoded prefix plus the message to W7.i.c. invoke only
 * delegates to logIfNotBlank, so both entry points behave the same.
 */
package com.jetbrains.toolbox

import kotlin.text.B3
import org.tinylog.a.W7

private class NonBlankMessageLogger(
  private val blankChecker: B3,
  private val callback: () -> Unit
) : (String) -> Unit {

  override fun invoke(message: String) {
    logIfNotBlank(message)
  }

  fun logIfNotBlank(message: String) {
    if (blankChecker.b(message)) {
      // The callback runs before the message is passed on, so anything it changes is already in
      // place by then. When the check fails, neither the callback nor the message call happens.
      callback()

      W7.i.c(strings[0] + message)
    }
  }

  companion object {
    private val strings = buildStrings()

    // Unpacks the length-prefixed table of encoded strings
    private fun buildStrings(): Array<String> {
      val tokens = arrayOfNulls<String>(2)
      var count = 0
      val packed = ""
      val length = packed.length
      // The first chunk is fixed at 45 chars, the code of '-'. Any later length is read from the
      // char just before its chunk.
      var chunkLength = '-'.code
      var offset = -1
      while (true) {
        offset++
        tokens[count++] = decodeString(103, toXorChars(packed.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset >= length) {
          break
        }
        chunkLength = packed[offset].code
      }

      @Suppress("UNCHECKED_CAST")
      return tokens as Array<String>
    }

    private fun toXorChars(string: String): CharArray {
      val initial = string.toCharArray()
      if (initial.size < 2) {
        initial[0] = (initial[0].code xor 0xb).toChar()
      }

      return initial
    }

    // Reverses the per-position XOR encoding of a string constant
    private fun decodeString(index: Int, array: CharArray): String {
      var i = 0
      val size = array.size
      while (i < size) {
        val c = array[i]
        val key = index xor when (i % 7) {
          0 -> 89
          1 -> 93
          2 -> 41
          3 -> 110
          4 -> 114
          5 -> 25
          else -> 11
        }

        array[i] = (c.code xor key).toChar()
        i++
      }

      return String(array).intern()
    }
  }
}
