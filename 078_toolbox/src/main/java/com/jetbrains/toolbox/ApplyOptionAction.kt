/*
 * Each call looks up the fR source under one decoded label and converts the entry with asObject.
 * It passes that, a second decoded label and the constructor's flag to setNode. The companion
 * decodes three labels once, with key 104.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class ApplyOptionAction(private val source: fR, private val flag: Boolean): (SettingsStore) -> Unit {
  override fun invoke(p1: SettingsStore) {
    p1.setNode(source.a(labels[1]).asObject(), labels[0], flag)
  }

  companion object {
    
    @kotlin.jvm.JvmStatic
        private val labels: Array<String>

    // Decodes the string table
    init {
      // Segments are read back to back. For example, with data of length 12 and data[8] equal to
      // 3, the loop decodes [0,8), reads size 3 at index 8, decodes [9,12), then stops because
      // index 12 is not below length.
      val result = arrayOfNulls<String>(3)
      var count = 0
      val data = ""
      val length = "".length
      var size = 8
      var index = -1
      while (true) {
        index++
        result[count++] = decrypt(104, unmask(data.substring(index, index + size)))
        index += size
        if (index >= length) break
        size = data[index].code
      }
      labels = result as Array<String>
    }

    private fun unmask(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 9).toChar()
      }
      return chars
    }

    /**
     * Key 104 is combined with each of the seven masks in turn. For example, 104 xor 34 = 74 is
     * used for the chars at indexes 0, 7 and 14.
     */
    private fun decrypt(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 34
          1 -> 91
          2 -> 97
          3 -> 61
          4 -> 108
          5 -> 87
          else -> 9
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
