/*
 * Defines a serializable build-quality value whose order is read from the order_value key. Its
 * companion provides a Default with order 10000, named by entry 1 of a string table built once.
 * That table is filled from two banks in turn: each is cut into length-prefixed chunks and decoded
 * with its own key, 70 and then 44. Both banks share one counter, so the second bank's entries
 * follow the first's.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Quality level of an application build, ranked by [order].
 */
@Serializable
data class ApplicationManagerModelApplicationQuality(
  val description: String = "",
  val name: String = "",
  @SerialName("order_value")
  val order: Int
) {
  /**
   * Companion initializers run in declaration order, so stringTable is filled before Default reads
   * stringTable[1].
   */
  companion object {
    private val stringTable = buildStringTable()

    /**
     * Lets Java callers reach Default through a static getter.
     */
    @JvmStatic
    val Default: ApplicationManagerModelApplicationQuality = ApplicationManagerModelApplicationQuality("", stringTable[1], 10000)

    // Two encoded banks, each decoded with its own key; the first chunk length is given, later ones are prefixed in the bank
    private fun buildStringTable(): Array<String> {
      // The size of 11 must equal the chunk count of both banks together. More chunks overflow the
      // array, and fewer leave nulls that make requireNoNulls throw.
      var xStringTableBank1 = arrayOfNulls<String>(11)
      var xStringTableCounter1 = 0
      val stringsBank1 = ""
      val bankEnd1 = stringsBank1.length
      var bankOffset1 = 4
      var bankPos1 = -1
      while(true) {
        bankPos1++
        var string1 = stringsBank1.substring(bankPos1, bankPos1+bankOffset1)
        xStringTableBank1[xStringTableCounter1++] = decodeStrings(70, toXorChars(string1))
        bankPos1 += bankOffset1
        if (bankPos1>=bankEnd1) break
        bankOffset1 = stringsBank1[bankPos1].toInt()
      }
      val stringsBank2 = ""
      val bankEnd2 = stringsBank2.length
      var bankOffset2 = 11
      var bankPos2 = -1
      while(true) {
        bankPos2++
        var string2 = stringsBank2.substring(bankPos2, bankPos2+bankOffset2)
        xStringTableBank1[xStringTableCounter1++] = decodeStrings(44, toXorChars(string2))
        bankPos2 += bankOffset2
        if (bankPos2>=bankEnd2) break
        bankOffset2 = stringsBank2[bankPos2].toInt()
      }
      return xStringTableBank1.requireNoNulls()
    }

    private fun toXorChars(s: String): CharArray {
      var chars = s.toCharArray()
      if (chars.size < 2)
        // One-character chunks get an extra XOR with 0x4B before decoding.
        chars[0] = (chars[0].toInt() xor 0x4B).toChar()
      return chars
    }

    private fun decodeStrings(id:Int,chars:CharArray): String {
      val gradientSize = 7
      for (i in 0 until chars.size) {
        var mask = 0
        when (i % gradientSize) {
          0 -> mask = 12
          1 -> mask = 61
          2 -> mask = 32
          3 -> mask = 45
          4 -> mask = 84
          5 -> mask = 22
          6 -> mask = 75
        }
        // For index 3 in the first bank, mask 45 gives key 70 XOR 45 = 107.
        chars[i] = (chars[i].toInt() xor (id xor mask)).toChar()
      }

      return String(chars).intern()
    }
  }
}
