/*
 * The I18n default factory calls error in invoke, so it never returns an instance; its message is
 * computed once at object initialization.
 */
package com.jetbrains.toolbox.demo

import org.xnap.commons.i18n.I18n

internal object LocalI18nFallback : () -> I18n {
    private val message = decode(1, toXorChars(""))

    override fun invoke(): I18n = error(message)
}

/**
 * Only arrays under two chars change: char 0 is XORed with decode's case-6 key.
 */
private fun toXorChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x3c).toChar()
    }
    return chars
}

/**
 * Called with i = 1, it XORs each char in place with 1 xor its idx % 7 key; index 9 takes case 2.
 */
private fun decode(i: Int, chars: CharArray): String {
    for (idx in chars.indices) {
        val key = when (idx % 7) {
            0 -> 0x2b
            1 -> 0x2d
            2 -> 0x01
            3 -> 0x58
            4 -> 0x5d
            5 -> 0x4c
            else -> 0x3c
        }
        chars[idx] = (chars[idx].code xor (i xor key)).toChar()
    }
    return String(chars).intern()
}
