/*
 * Provides one ZoneId, resolved once on first initialisation from text run through an XOR decode
 * with key 38 and a seven-step mask cycle.
 */
package com.jetbrains.toolbox

import java.time.ZoneId

object ZoneHolder {
    /**
     * ZoneId.of throws DateTimeException on an invalid id, which would surface when ZoneHolder is
     * first accessed.
     */
    val zone: ZoneId = ZoneId.of(decode(38, toChars("")))

    private fun toChars(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x1c).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 27
                1 -> 18
                2 -> 38
                3 -> 16
                4 -> 102
                5 -> 101
                else -> 28
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
