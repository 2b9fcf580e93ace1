/*
 * StatisticsManager fallback whose invoke always reaches error; the message is produced once at
 * object initialization, toXorChars feeding decode.
 */
package com.jetbrains.toolbox.demo

import com.jetbrains.toolbox.manager.StatisticsManager

internal object LocalStatisticsManagerFallback : () -> StatisticsManager {
    private val message = decode(109, toXorChars(""))

    override fun invoke(): StatisticsManager = error(message)
}

/**
 * Arrays of two or more chars are returned unchanged; shorter ones get char 0 XORed with 0x50,
 * decode's case-6 key.
 */
private fun toXorChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x50).toChar()
    }
    return chars
}

/**
 * Each char is XORed in place with i xor the idx % 7 key; index 18 gives 18 % 7 = 4, so key 0x4e
 * applies.
 */
private fun decode(i: Int, chars: CharArray): String {
    for (idx in chars.indices) {
        val key = when (idx % 7) {
            0 -> 0x66
            1 -> 0x74
            2 -> 0x02
            3 -> 0x36
            4 -> 0x4e
            5 -> 0x02
            else -> 0x50
        }
        chars[idx] = (chars[idx].code xor (i xor key)).toChar()
    }
    return String(chars).intern()
}
