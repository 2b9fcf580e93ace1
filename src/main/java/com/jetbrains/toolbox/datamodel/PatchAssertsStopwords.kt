/*
 * Serializable data class holding two string lists, stdout and stderr, both empty by default,
 * whose toString joins them with pieces from a companion string table. The companion's init fills
 * a nine-slot table by cutting length-prefixed chunks from an encoded string and passing each
 * through prepareChars and then decryptString.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
public data class PatchAssertsStopwords(val stdout: List<String> = emptyList(), val stderr: List<String> = emptyList()) {
  
  /**
   * Reads slots 5 and 8, so init must have filled the table first.
   */
  public override fun toString() = strings[5] + stdout + strings[8] + stderr + ""
  
  public companion object {
    private var strings: Array<String> = emptyArray()
    
    // Builds the string table from length-prefixed encoded chunks
    init {
      val ss = Array(9, { "" })
      var i = 0
      var s = ""
      var length = s.length
      var c = 6
      var i1 = -1
      l1@while (true) {
        var i2 = 47
        i1++
        var s1 = s.substring(i1, i1 + c)
        var i3 = -1
        inner@while (true) {
          val i4 = i3
          val s2 = decryptString(i2, prepareChars(s1))
          // i3 starts at -1, so the first chunk takes the else branch with key 47, while the inner
          // loop then switches to key 3.
          when (i3) {
            0 -> {
              ss[i++] = s2
              i1 += c
              if (i1 < length) {
                // The char after each chunk gives the next chunk's length.
                c = s[i1].code
              }
              else {
                strings = ss
                break@l1
              }
            }
            else -> {
              ss[i++] = s2
              i1 += c
              if (i1 < length) {
                c = s[i1].code
                continue@l1
              }
              s = ""
              length = s.length
              c = 6
              i1 = -1
            }
          }
          i2 = 3
          i1++
          s1 = s.substring(i1, i1 + c)
          i3 = 0
        }
      }
    }
    
    private fun prepareChars(s: String): CharArray {
      val cs = s.toCharArray()
      // Single-char chunks get an extra XOR with 0x4d.
      if (cs.size < 2) {
        cs[0] = (cs[0].code xor 0x4d).toChar()
      }
      return cs
    }
    
    // XORs each char with the key and a position-dependent value
    private fun decryptString(key: Int, cs: CharArray): String {
      var i2 = 0
      while (i2 < cs.size) {
        val c = cs[i2]
        // The mask cycles through seven constants by index; for example, index 8 gives 8 % 7 = 1,
        // which selects 50.
        val i7 = when (i2 % 7) {
          0 -> 125
          1 -> 50
          2 -> 107
          3 -> 84
          4 -> 29
          5 -> 124
          else -> 77
        }
        cs[i2] = (c.code xor (key xor i7)).toChar()
        i2++
      }
      return String(cs).intern()
    }
  }
}
