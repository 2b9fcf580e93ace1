/*
 * Defines the request tagged projects:open, which carries a project location and arbitrary project
 * data as a JsonObject. A companion table of five strings is built once, on initialization.
 * buildStrings splits two sources into segments whose length is the preceding character and
 * decodes them with key 100, then key 3, through decodeChars8 and decodeString8.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@SerialName("projects:open")
@Serializable class OpenProject(
        val projectLocation: String,
        val projectData: JsonObject) : BaseRequest() {
companion object {
  private val strings9: Array<String> = buildStrings()

  // Unpacks the class's encoded string table.
  private fun buildStrings(): Array<String> {
    val ss = Array(5){""}
    var i = 0
    var s = ""
    var length = s.length
    var c1 = 4.toChar()
    var i1 = -1
    l1@while(true) {
      // The loop restarts here for every first-source segment, which resets the key to 100 and the
      // pass marker i3 to -1.
      var i2 = 100
      i1++
      var s1 = s.substring(i1, i1 + c1.toInt())
      var i3 = -1
      while(true) {
        val s2 = decodeString8(i2, decodeChars8(s1))
        if (i3 == 0) {
          ss[i] = s2
          i++
          i1 += c1.toInt()
          if (i1 < length) {
            c1 = s[i1]
          } else {
            return ss
          }
        } else {
          ss[i] = s2
          i++
          i1 += c1.toInt()
          if (i1 < length) {
            c1 = s[i1]
            continue@l1
          }
          s = ""
          length = s.length
          c1 = 4.toChar()
          i1 = -1
        }
        i2 = 3
        i1++
        s1 = s.substring(i1, i1 + c1.toInt())
        i3 = 0
      }
    }
  }

  private fun decodeChars8(s: String): CharArray {
    val cs = s.toCharArray()
    if(cs.size < 2) {
      cs[0] = cs[0].toInt().xor(11).toChar()
    }
    return cs
  }

  // XOR-decodes one table entry with the given key and a position-based mask.
  private fun decodeString8(i: Int, cs: CharArray): String {
    val length = cs.size
    var i2 = 0
    while(true) {
      if (length <= i2) {
        return String(cs).intern()
      }
      val c1 = cs[i2]
      // The mask cycles every seven positions. For example, key 100 at position 0 gives 100 xor 65
      // = 37 as the XOR value.
      val i7 = when(i2 % 7) {
        0 -> 65
        1 -> 99
        2 -> 13
        3 -> 43
        4 -> 68
        5 -> 87
        else -> 11
      }
      cs[i2] = c1.toInt().xor(i xor i7).toChar()
      i2++
    }
  }
}
}
