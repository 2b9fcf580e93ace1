/*
 * Each call passes three things to setNode: the fR source's entry under labels[1], converted with
 * asObject; the decoded labels[2]; and the flag fixed at construction. The companion decodes three
 * labels once, with key 112 and a first segment length of 2.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class ApplyToggleAction(private val source: fR, private val flag: Boolean): (SettingsStore) -> Unit {
  override fun invoke(p1: SettingsStore) {
    // Labels are indexed by their position in decode order, so reordering the segments in data
    // changes which string each index refers to.
    p1.setNode(source.a(labels[1]).asObject(), labels[2], flag)
  }


  companion object {

        @kotlin.jvm.JvmStatic
        private val labels: Array<String>

    // Decodes the string table
    init {
      val result = arrayOfNulls<String>(3)
      var count = 0
      val data = ""
      val length = "".length
      var size = 2
      var index = -1
      while (true) {
        index++
        result[count++] = decrypt(112, unmask(data.substring(index, index + size)))
        index += size
        if (index >= length) break
        size = data[index].code
      }
      labels = result as Array<String>
    }

    private fun unmask(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x4f).toChar()
      }
      return chars
    }

    /**
     * With key 112, index 1 uses 112 xor 75 = 59, and the same mask comes back at index 8.
     */
    private fun decrypt(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 14
          1 -> 75
          2 -> 47
          3 -> 127
          4 -> 32
          5 -> 45
          else -> 79
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
