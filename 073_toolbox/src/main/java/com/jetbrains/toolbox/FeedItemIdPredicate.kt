/*
 * Filters feed entries by matching each entry's source against one target id. The companion holds
 * a string helper that XORs characters with a position-based key. Only targetId takes part in the
 * test.
 */
package com.jetbrains.toolbox

import java.util.function.Predicate

internal class FeedItemIdPredicate<T>(internal val owner: SelfApi, internal val targetId: String, internal val source: Message) : Predicate<FeedEntry> {

  companion object {
    private val nullCheckMessage = decryptString(32, toXorChars(""))

    /**
     * A one-character input has its only character XORed with 102; longer inputs come back
     * unchanged.
     */
    private fun toXorChars(s: String): CharArray {
      val xd = 102.toChar()


      var sChars: CharArray = s.toCharArray()
      if (sChars.size < 2)
        sChars[0] = (sChars[0].code xor xd.code).toChar()
      return sChars
    }

    /**
     * Each character is XORed with n xor a key picked by index mod 7. For i = 0 and n = 32, k = 32
     * xor 48 = 16. The result is interned.
     */
    private fun decryptString(n: Int, x: CharArray): String {
      val sChars = x
      val len = sChars.size

      for (i in 0 until len) {
        val c = sChars[i]
        val d = when (i % 7) {
          0 -> 48
          1 -> 60
          2 -> 119
          3 -> 106
          4 -> 5
          5 -> 9
          else -> 102
        }

        val k = n xor d
        sChars[i] = c.code.xor(k).toChar()
      }

      return String(sChars).intern()
    }
  }

  /**
   * Accepts an entry only when its source equals targetId exactly, by case-sensitive String
   * equality.
   */
  override fun test(entry: FeedEntry): Boolean {
    val matches = entry.source == this.targetId

    return matches
  }
}
