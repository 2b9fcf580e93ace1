/*
 * Fallback factory for ApplicationDiskUsage whose invoke always ends in error, carrying a message
 * built once at object initialization by toXorChars feeding decode.
 */
package com.jetbrains.toolbox.demo

import com.jetbrains.toolbox.ApplicationDiskUsage

internal object LocalDiskUsageFallback : () -> ApplicationDiskUsage {
    private val message = decode(44, toXorChars(""))

    override fun invoke(): ApplicationDiskUsage = error(message)
}

/**
 * Alters only arrays shorter than two chars, flipping char 0 with 17, the same value decode uses
 * for case 6.
 */
private fun toXorChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 17).toChar()
    }
    return chars
}

/**
 * Each char is rewritten in place as char xor (i xor key); index 10 gives 10 % 7 = 3, so key 84
 * applies.
 */
private fun decode(i: Int, chars: CharArray): String {
    for (idx in chars.indices) {
        val key = when (idx % 7) {
            0 -> 65
            1 -> 49
            2 -> 69
            3 -> 84
            4 -> 99
            5 -> 27
            else -> 17
        }
        chars[idx] = (chars[idx].code xor (i xor key)).toChar()
    }
    return String(chars).intern()
}
