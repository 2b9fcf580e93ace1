/*
 * Accepts only directories whose whole name matches a regex. The regex is built from table entry 0
 * followed by the pattern with table entry 2 inserted around every character. The companion
 * decodes its four-slot table from two blobs once at class load, before any accept call can read
 * it.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

internal class PatternDirFilter(private val pattern: String) : FileFilter {
  override fun accept(pathname: File): Boolean {
    // Replacing the empty string inserts before each char and at the end; e.g. "ab" with X gives
    // "XaXbX". The Regex is recompiled on every call.
    return pathname.isDirectory && Regex(strings[0] + pattern.replace("", strings[2]!!)).matches(pathname.name)
  }

  companion object {
    private val strings = arrayOfNulls<String>(4)

    // Decodes the string table: two blobs of length-prefixed segments, each blob with its own key
    init {
      var count = 0
      var str: String = ""
      var lSegLen = 2
      var toDec = 107
      for (pass in 0 until 2) {
        var strIndex = -1
        while (true) {
          strIndex++
          val xStr: String = str.substring(strIndex, strIndex + lSegLen)
          // Segments fill slots in order across both blobs, so count keeps running after the first
          // pass.
          strings[count++] = xorP7Decode(toDec, xorP7toCharc(xStr))
          strIndex += lSegLen
          if (strIndex >= str.length) break
          lSegLen = str[strIndex].code
        }
        str = ""
        lSegLen = 2
        toDec = 36
      }
    }

    private fun xorP7toCharc(xStr: String): CharArray {
      var xorP7toCharc: CharArray = xStr.toCharArray()
      // A one-char segment gets an extra xor with 124 before the cyclic mask.
      if (xorP7toCharc.size < 2) { xorP7toCharc[0] = (xorP7toCharc[0].code xor 124).toChar() }
      return xorP7toCharc
    }

    private fun xorP7Decode(toDec: Int, xs: CharArray): String {
      for (tt in 0 until ((xs.size))) {
        var busygavno = xs[tt]
        var dehash: Int
        when (tt % 7) {
          0 -> dehash = 108
          1 -> dehash = 9
          2 -> dehash = 99
          3 -> dehash = 32
          4 -> dehash = 125
          5 -> dehash = 72
          else -> dehash = 124
        }
        // Second-blob example: position 3 uses 36 xor 32 = 4 as its mask.
        xs[tt] = (busygavno.code xor (toDec xor dehash)).toChar()
      }
      var result = String(xs).intern()
      return result
    }
  }
}
