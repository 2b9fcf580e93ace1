/*
 * Provides the SnackbarManager default factory, which calls error in invoke rather than returning;
 * its message comes from toXorChars then decode at object initialization.
 */
package com.jetbrains.toolbox.demo

import com.jetbrains.toolbox.manager.SnackbarManager

internal object LocalSnackbarManagerFallback : () -> SnackbarManager {
    private val message = decode(86, toXorChars(""))

    override fun invoke(): SnackbarManager = error(message)
}

/**
 * Only arrays under two chars are altered: char 0 is XORed with decode's case-6 key, 0x16.
 */
private fun toXorChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x16).toChar()
    }
    return chars
}

/**
 * XORs each char in place with i xor its position's key; index 17 gives 17 % 7 = 3, so key 0x6c
 * applies.
 */
private fun decode(i: Int, chars: CharArray): String {
    for (idx in chars.indices) {
        val key = when (idx % 7) {
            0 -> 0x53
            1 -> 0x73
            2 -> 0x4c
            3 -> 0x6c
            4 -> 0x54
            5 -> 0x50
            else -> 0x16
        }
        chars[idx] = (chars[idx].code xor (i xor key)).toChar()
    }
    return String(chars).intern()
}
