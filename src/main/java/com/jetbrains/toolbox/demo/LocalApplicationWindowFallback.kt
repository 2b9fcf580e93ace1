/*
 * The ApplicationWindow fallback's invoke always calls error; the message it passes is computed
 * once at object initialization, toXorChars first and decode second.
 */
package com.jetbrains.toolbox.demo

import org.jetbrains.crystal.ApplicationWindow

internal object LocalApplicationWindowFallback : () -> ApplicationWindow {
    private val message = decode(66, toXorChars(""))

    override fun invoke(): ApplicationWindow = error(message)
}

/**
 * Changes only arrays under two chars, XORing char 0 with 14, which decode also uses as its case-6
 * key.
 */
private fun toXorChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 14).toChar()
    }
    return chars
}

/**
 * Rewrites chars in place with i xor a key chosen by idx % 7; index 7 gives 7 % 7 = 0, so key 14
 * applies.
 */
private fun decode(i: Int, chars: CharArray): String {
    for (idx in chars.indices) {
        val key = when (idx % 7) {
            0 -> 14
            1 -> 124
            2 -> 43
            3 -> 98
            4 -> 119
            5 -> 95
            else -> 14
        }
        chars[idx] = (chars[idx].code xor (i xor key)).toChar()
    }
    return String(chars).intern()
}
