/*
 * Logs each line of a text chunk with a prefix and label, then hands the whole chunk to a wrapped
 * action, logging any failure it throws instead of passing it on. The fixed message pieces come
 * from a string table that the companion object builds once, on first use of the class, by
 * unpacking length-prefixed blocks and reversing an XOR mask.
 */
package com.jetbrains.toolbox.process

import org.tinylog.b.VX

internal class PrefixedLineLogger(
  private val prefix: String,
  private val label: String,
  private val action: (String) -> Unit
) : (String) -> Unit {
  override fun invoke(line: String) {
    logLines(line)
  }

  fun logLines(line: String) {
    val s = sharedString
    for (ln in line.lineSequence()) {
      // Each logged line is built as prefix, table entry 3, label, table entry 2, then the line
      // itself.
      VX.j.a(prefix + strings[3] + label + strings[2] + ln)
      if (s == null) break
    }
    val errorPrefix = strings[4] + prefix + strings[0]
    try {
      // The action gets the original chunk once, after the logging, not once per line.
      action(line)
    } catch (e: Throwable) {
      // Catching Throwable keeps an action failure from escaping to whatever code is feeding lines
      // in.
      VX.j.d(e, errorPrefix + e.message)
    }
  }

  companion object {
    private val strings: Array<String?> = decodeStrings()

    // the string table is kept in two packed, xor-masked blocks
    private fun decodeStrings(): Array<String?> {
      val stringArray = arrayOfNulls<String>(5)
      // The first block fills slots from 0 and returns the next free slot, where the second block
      // starts, so the order of these two calls fixes the table indices.
      val stringArrayIndex = unpack(stringArray, 0, "", "".length, 25, 119)
      unpack(stringArray, stringArrayIndex, "", "".length, 3, 96)
      return stringArray
    }

    // each entry is preceded by its length, except the first whose length is given
    private fun unpack(
      stringArray: Array<String?>,
      start: Int,
      packed: String,
      packedLength: Int,
      firstSize: Int,
      xorNumber: Int
    ): Int {
      var stringArrayIndex = start
      var size = firstSize
      var index = -1
      while (true) {
        // The increment steps past the length char that comes before each entry, or past the -1
        // start, and lands on the entry's text.
        index++
        stringArray[stringArrayIndex++] = decrypt(xorNumber, unmaskShort(packed.substring(index, index + size)))
        index += size
        if (index >= packedLength) return stringArrayIndex
        size = packed[index].code
      }
    }

    private fun unmaskShort(s: String): CharArray {
      val chars = s.toCharArray()
      // Only one-char entries get this extra mask.
      if (chars.size < 2) chars[0] = (chars[0].code xor 0x5a).toChar()
      return chars
    }

    private fun decrypt(xorNumber: Int, chars: CharArray): String {
      for (j in chars.indices) {
        // The key cycles by position with period 7, and each char is XORed with xorNumber XOR that
        // key, so applying decrypt twice gives back the input.
        val xorKey = when (j % 7) {
          0 -> 57
          1 -> 24
          2 -> 79
          3 -> 18
          4 -> 9
          5 -> 96
          else -> 90
        }
        chars[j] = (chars[j].code xor (xorNumber xor xorKey)).toChar()
      }
      return String(chars).intern()
    }
  }
}
