/*
 * The ThemeManager fallback's invoke calls error and never yields a manager; the message comes
 * from toXorChars then decode, computed once when the object initializes.
 */
package com.jetbrains.toolbox.demo

import com.jetbrains.toolbox.ThemeManager

internal object LocalThemeManagerFallback : () -> ThemeManager {
    private val message = decode(50, toXorChars(""))

    override fun invoke(): ThemeManager = error(message)
}

/**
 * Only arrays under two chars change: char 0 is XORed with 0x5f, decode's case-6 key.
 */
private fun toXorChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x5f).toChar()
    }
    return chars
}

/**
 * XORs each index in place; index 20 gives 20 % 7 = 6, which falls to the else key 0x5f before
 * combining with i.
 */
private fun decode(i: Int, chars: CharArray): String {
    for (idx in chars.indices) {
        val key = when (idx % 7) {
            0 -> 0x2e
            1 -> 0x10
            2 -> 0x49
            3 -> 0x34
            4 -> 0x04
            5 -> 0x34
            else -> 0x5f
        }
        chars[idx] = (chars[idx].code xor (i xor key)).toChar()
    }
    return String(chars).intern()
}
