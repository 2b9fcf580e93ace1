/*
 * SettingsManager fallback: invoke calls error and never returns a manager; the message passed to
 * it is computed once, decode working on what toXorChars returns.
 */
package com.jetbrains.toolbox.demo

import com.jetbrains.toolbox.settings.SettingsManager

internal object LocalSettingsManagerFallback : () -> SettingsManager {
    private val message = decode(31, toXorChars(""))

    override fun invoke(): SettingsManager = error(message)
}

/**
 * Changes only an array shorter than two chars, XORing char 0 with 0x63, the same value decode
 * uses for case 6.
 */
private fun toXorChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x63).toChar()
    }
    return chars
}

/**
 * Rewrites every char as char xor (i xor key); index 16 gives 16 % 7 = 2, so key 0x29 applies.
 */
private fun decode(i: Int, chars: CharArray): String {
    for (idx in chars.indices) {
        val key = when (idx % 7) {
            0 -> 0x59
            1 -> 0x68
            2 -> 0x29
            3 -> 0x0b
            4 -> 0x6c
            5 -> 0x76
            else -> 0x63
        }
        chars[idx] = (chars[idx].code xor (i xor key)).toChar()
    }
    return String(chars).intern()
}
