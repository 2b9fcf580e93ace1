/*
 * invoke never returns because it calls error; the message it passes comes from toXorChars and
 * then decode, computed once when the object initializes.
 */
package com.jetbrains.toolbox.demo

import com.jetbrains.toolbox.ApplicationManager

internal object LocalApplicationManagerFallback : () -> ApplicationManager {
    private val message = decode(53, toXorChars(""))

    override fun invoke(): ApplicationManager = error(message)
}

/**
 * Only arrays under two chars change: char 0 is XORed with decode's case-6 key.
 */
private fun toXorChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x26).toChar()
    }
    return chars
}

/**
 * XORs each char in place with i xor its idx % 7 key, so index 9 takes the case-2 key, then
 * interns the result.
 */
private fun decode(i: Int, chars: CharArray): String {
    for (idx in chars.indices) {
        val key = when (idx % 7) {
            0 -> 0x7b
            1 -> 0x06
            2 -> 0x1a
            3 -> 0x48
            4 -> 0x1f
            5 -> 0x7b
            else -> 0x26
        }
        chars[idx] = (chars[idx].code xor (i xor key)).toChar()
    }
    return String(chars).intern()
}
