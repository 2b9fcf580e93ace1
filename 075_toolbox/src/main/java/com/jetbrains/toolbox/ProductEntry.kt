/*
 * Wraps one fR element, as built by InstallInfo.items. It reads url, title and isEnabled by
 * passing table entries to settings.a. No value is cached. The four-slot table is decoded once at
 * class load from two blobs, each with its own key and starting length.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class ProductEntry(private val settings: fR) {
  val url: String get() = settings.a(strings[0]).asString()
  val title: String get() = settings.a(strings[2]).asString()
  /**
   * Passes true as the default to readBoolean.
   */
  val isEnabled: Boolean get() = settings.a(strings[3]).readBoolean(true)

  companion object {
    private val strings = arrayOfNulls<String>(4)

    // Decodes the string table: two blobs of length-prefixed segments, each blob with its own key
    init {
      // Slots fill in order across both passes: 24-char first segment with key 112, then 9 and key
      // 117.
      var count = 0
      var str: String = ""
      var lSegLen = 24
      var toDec = 112
      for (pass in 0 until 2) {
        var strIndex = -1
        while (true) {
          strIndex++
          val xStr: String = str.substring(strIndex, strIndex + lSegLen)
          strings[count++] = xorP7Decode(toDec, xorP7toCharc(xStr))
          strIndex += lSegLen
          if (strIndex >= str.length) break
          lSegLen = str[strIndex].code
        }
        str = ""
        lSegLen = 9
        toDec = 117
      }
    }

    private fun xorP7toCharc(xStr: String): CharArray {
      var xorP7toCharc: CharArray = xStr.toCharArray()
      // A one-char segment also gets xored with 100.
      if (xorP7toCharc.size < 2) { xorP7toCharc[0] = (xorP7toCharc[0].code xor 100).toChar() }
      return xorP7toCharc
    }

    private fun xorP7Decode(toDec: Int, xs: CharArray): String {
      for (tt in 0 until ((xs.size))) {
        var busygavno = xs[tt]
        var dehash: Int
        when (tt % 7) {
          0 -> dehash = 122
          1 -> dehash = 8
          2 -> dehash = 120
          3 -> dehash = 92
          4 -> dehash = 82
          5 -> dehash = 67
          else -> dehash = 100
        }
        // Example: position 2 in the first blob uses 112 xor 120 = 8.
        xs[tt] = (busygavno.code xor (toDec xor dehash)).toChar()
      }
      var result = String(xs).intern()
      return result
    }
  }
}
