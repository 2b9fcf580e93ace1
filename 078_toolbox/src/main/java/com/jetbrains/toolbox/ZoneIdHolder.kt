/*
 * ZoneIdHolder holds the ZoneId that UpdateFilter.filterItem uses to turn its start Instant into a
 * LocalDate; it is resolved once, on first access.
 */
package com.jetbrains.toolbox

import java.time.ZoneId

object ZoneIdHolder {
    val zoneId: ZoneId

    init {
        // ZoneId.of throws on an invalid id, which makes this object fail to initialize.
        zoneId = ZoneId.of(unscramble("", 0x33, 11, intArrayOf(105, 10, 31, 36, 103, 40, 51)))
    }

    private fun unscramble(text: String, mask: Int, key: Int, table: IntArray): String {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor mask).toChar()
        }
        for (i in chars.indices) {
            chars[i] = (chars[i].code xor (key xor table[i % 7])).toChar()
        }
        return String(chars).intern()
    }
}
