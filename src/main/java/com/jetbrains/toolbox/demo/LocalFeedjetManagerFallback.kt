/*
 * FeedjetManager fallback: invoke reaches error and never yields a manager, using a message that
 * toXorChars and decode build once when the object initializes.
 */
package com.jetbrains.toolbox.demo

import com.jetbrains.toolbox.feedjet.FeedjetManager

internal object LocalFeedjetManagerFallback : () -> FeedjetManager {
    private val message = decode(62, toXorChars(""))

    override fun invoke(): FeedjetManager = error(message)
}

/**
 * Alters only arrays shorter than two chars, XORing char 0 with 0x5b, decode's case-6 key.
 */
private fun toXorChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x5b).toChar()
    }
    return chars
}

/**
 * XORs every index in place; index 13 gives 13 % 7 = 6, which falls to the else key 0x5b before
 * combining with i.
 */
private fun decode(i: Int, chars: CharArray): String {
    for (idx in chars.indices) {
        val key = when (idx % 7) {
            0 -> 0x23
            1 -> 0x6b
            2 -> 0x5a
            3 -> 0x71
            4 -> 0x10
            5 -> 0x36
            else -> 0x5b
        }
        chars[idx] = (chars[idx].code xor (i xor key)).toChar()
    }
    return String(chars).intern()
}
