/*
 * Writes a string value into the fR config it is invoked with, using keys from a table decoded
 * once when the companion object is initialised. A non-empty value goes to config.a under the
 * first table string. An empty value first leads to config.g with the second string. What happens
 * next depends on ProductDescriptor.flags(): a non-null result returns early, while a null result
 * falls through and the empty value is stored by config.a as well.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

private class EmptyStringFallbackSetter(
  val value: String
) : (fR) -> Unit {

  override fun invoke(config: fR) {
    val start = ProductDescriptor.flags()

    if (value.isEmpty()) {
      config.g(strings[1])
      if (start != null) {
        return
      }
    }
    config.a(strings[0], value)
  }

  companion object {
    private val strings = buildStrings()

    // Unpacks the length-prefixed table of encoded strings
    private fun buildStrings(): Array<String> {
      val tokens = arrayOfNulls<String>(3)
      var count = 0
      val packed = ""
      val length = packed.length
      // The table is a run of chunks, each preceded by one char whose code is the length of the
      // chunk that follows. Only the first length, 11, is fixed here. Each pass starts by
      // incrementing offset, which skips the length char; this is why offset begins at -1.
      var chunkLength = '\u000b'.code
      var offset = -1
      while (true) {
        offset++
        tokens[count++] = decodeString(118, toXorChars(packed.substring(offset, offset + chunkLength)))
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
        initial[0] = (initial[0].code xor 0x58).toChar()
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
          0 -> 72
          1 -> 103
          2 -> 54
          3 -> 40
          4 -> 101
          5 -> 18
          else -> 88
        }

        array[i] = (c.code xor key).toChar()
        i++
      }

      return String(array).intern()
    }
  }
}
