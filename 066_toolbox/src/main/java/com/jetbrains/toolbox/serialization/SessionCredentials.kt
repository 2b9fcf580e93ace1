/*
 * Pairs an Account with AccountLinks and derives a header string, a marker check on keyToken and
 * an expiry test. Its literals come from a companion table that is unscrambled once, when the
 * companion loads.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gq
import java.time.Instant

@Gq
data class SessionCredentials(val key: Account,
                              val session: AccountLinks) {

  val keyToken
    get() = key.b()

  val keyRefresh
    get() = key.a()

  fun containsMarker() = keyToken.contains(strings[11])

  fun buildHeader() = strings[3] + session.b()

  /**
   * Null values count as 0. The margin is the smaller of 120 and a fifth of session.f(), so f() =
   * 3600 gives min(120, 720) = 120, and the check is true once session.g() is within 120 of the
   * current epoch second.
   */
  fun isExpiringSoon() = (session.g() ?: 0L) - Instant.now().epochSecond <=
                         minOf(120L, (session.f() ?: 0L) / 5)

  companion object{

        private val strings: Array<String>

        private fun toScrambledChars(string: String): CharArray {
            val chars = string.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x71).toChar()
            }
            return chars
        }

        private fun unscramble(mask: Int, chars: CharArray): String {
            val xorConst = intArrayOf(31, 2, 111, 42, 126, 24, 113)
            for (i in chars.indices) {
                // Mask 33 at position 0 XORs with 33 xor 31 = 62, and the constant cycles every 7
                // chars.
                chars[i] = (chars[i].toInt() xor (mask xor xorConst[i % 7])).toChar()
            }
            return String(chars).intern()
        }

        // Packed data holds scrambled segments; every segment after the first is preceded by its length char
        private fun unpack(data: String, firstLength: Int, mask: Int, out: MutableList<String>) {
            var range = firstLength
            var index = -1
            while (true) {
                index++
                out.add(unscramble(mask, toScrambledChars(data.substring(index, index + range))))
                index += range
                if (index >= data.length) {
                    break
                }
                range = data[index].toInt()
            }
        }

        init {
            val table = ArrayList<String>()
            unpack("", 5, 33, table)
            // This call appends after the first, so indices such as 3 and 11 depend on how many
            // segments both calls produce.
            unpack("", 5, 109, table)
            strings = table.toTypedArray()
        }
    }

}
