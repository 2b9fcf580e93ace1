/*
 * Default factory for AccountManager: invoke calls error and never returns a manager, and its
 * message comes from toXorChars then decode, computed once at object initialization.
 */
package com.jetbrains.toolbox.demo

import com.jetbrains.toolbox.accounts.AccountManager

internal object LocalAccountManagerFallback : () -> AccountManager {
    private val message = decode(115, toXorChars(""))

    override fun invoke(): AccountManager = error(message)
}

/**
 * Only an array shorter than two chars is altered: char 0 is XORed with 0x69, decode's case-6 key.
 */
private fun toXorChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x69).toChar()
    }
    return chars
}

/**
 * XORs every char in place with i xor the key for its position; index 8 gives 8 % 7 = 1, so key
 * 0x44 applies.
 */
private fun decode(i: Int, chars: CharArray): String {
    for (idx in chars.indices) {
        val key = when (idx % 7) {
            0 -> 0x1e
            1 -> 0x44
            2 -> 0x5f
            3 -> 0x11
            4 -> 0x6a
            5 -> 0x26
            else -> 0x69
        }
        chars[idx] = (chars[idx].code xor (i xor key)).toChar()
    }
    return String(chars).intern()
}
