/*
 * Accepts only directories whose entire name matches a regex built from the prefix, with table
 * entry 0 inserted before each character and at the end. The companion decodes its three-slot
 * table from a single blob once at class load, so accept never sees an unfilled slot.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

internal class PrefixDirFilter(private val prefix: String) : FileFilter {
  override fun accept(pathname: File): Boolean {
    // Unlike PatternDirFilter, nothing is prepended, and matches needs the full name, not just its
    // start.
    return pathname.isDirectory && Regex(prefix.replace("", strings[0]!!)).matches(pathname.name)
  }

  companion object {
    private val strings = arrayOfNulls<String>(3)

    // Decodes the string table from length-prefixed segments
    init {
      // One pass only; each segment's length comes from the char following the previous segment.
      var count = 0
      val str: String = ""
      var strIndex = -1
      var lSegLen = 2
      val toDec = 81
      while (true) {
        strIndex++
        val xStr: String = str.substring(strIndex, strIndex + lSegLen)
        strings[count++] = xorP7Decode(toDec, xorP7toCharc(xStr))
        strIndex += lSegLen
        if (strIndex >= str.length) break
        lSegLen = str[strIndex].code
      }
    }

    private fun xorP7toCharc(xStr: String): CharArray {
      var xorP7toCharc: CharArray = xStr.toCharArray()
      // Single-char segments are additionally xored with 74.
      if (xorP7toCharc.size < 2) { xorP7toCharc[0] = (xorP7toCharc[0].code xor 74).toChar() }
      return xorP7toCharc
    }

    private fun xorP7Decode(toDec: Int, xs: CharArray): String {
      for (tt in 0 until ((xs.size))) {
        var busygavno = xs[tt]
        var dehash: Int
        when (tt % 7) {
          0 -> dehash = 2
          1 -> dehash = 61
          2 -> dehash = 127
          3 -> dehash = 125
          4 -> dehash = 47
          5 -> dehash = 25
          else -> dehash = 74
        }
        // Example: position 0 with blob key 81 uses 81 xor 2 = 83.
        xs[tt] = (busygavno.code xor (toDec xor dehash)).toChar()
      }
      var result = String(xs).intern()
      return result
    }
  }
}
