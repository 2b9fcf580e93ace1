/*
 * Each call combines two fR sources into one setMapping call. A node is taken from the first
 * source under one label; two of its entries, plus one entry of the second source, become the
 * three arguments. The companion decodes five labels once, in two blocks that use different keys.
 * invoke reads labels 0, 2, 3 and 4.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class ApplyMappingAction(private val first: fR, private val second: fR) : (SettingsStore) -> Unit {
  override fun invoke(p1: SettingsStore) {
    // requireNode on the first source's entry gives r. The entries of r under labels 2 and 0
    // become the second and third arguments of setMapping.
    val r = first.a(labels[4]).requireNode()
    p1.setMapping(second.a(labels[3]).asObject(), r.a(labels[2]).asObject(), r.a(labels[0]).asObject())
  }

  companion object {
    
    @kotlin.jvm.JvmStatic
        private val labels: Array<String>

    // Decodes the string table, stored as two blocks with their own keys
    init {
      // When the first block ends, the loop swaps in the second block's data, with first size 9
      // and key 43. It resets index to -1 because each pass increments index before reading.
      // lastBlock makes the end of the second block stop the loop. count is never reset, so both
      // blocks fill one array in order.
      val result = arrayOfNulls<String>(5)
      var count = 0
      var data = ""
      var length = "".length
      var size = 10
      var index = -1
      var key = 3
      var lastBlock = false
      while (true) {
        index++
        result[count++] = decrypt(key, unmask(data.substring(index, index + size)))
        index += size
        if (index < length) {
          size = data[index].code
          continue
        }
        if (lastBlock) break
        data = ""
        length = "".length
        size = 9
        index = -1
        key = 43
        lastBlock = true
      }
      labels = result as Array<String>
    }

    private fun unmask(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x42).toChar()
      }
      return chars
    }

    /**
     * The masks cycle by index mod 7. For index 3 with key 3, the char is XORed with 3 xor 118 =
     * 117.
     */
    private fun decrypt(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 124
          1 -> 22
          2 -> 61
          3 -> 118
          4 -> 14
          5 -> 77
          else -> 66
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
