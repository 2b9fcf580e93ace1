/*
 * UpdateManager default factory whose invoke always calls error; the message it uses is computed
 * once at object initialization, toXorChars first and then decode.
 */
package com.jetbrains.toolbox.demo

import com.jetbrains.toolbox.UpdateManager

internal object LocalUpdateManagerFallback : () -> UpdateManager {
    private val message = decode(4, toXorChars(""))

    override fun invoke(): UpdateManager = error(message)
}

/**
 * Leaves arrays of two or more chars alone; shorter ones have char 0 XORed with decode's case-6
 * key.
 */
private fun toXorChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x48).toChar()
    }
    return chars
}

/**
 * Called with i = 4, it XORs each char in place with 4 xor its key; index 21 gives 21 % 7 = 0, so
 * key 0x75 applies.
 */
private fun decode(i: Int, chars: CharArray): String {
    for (idx in chars.indices) {
        val key = when (idx % 7) {
            0 -> 0x75
            1 -> 0x38
            2 -> 0x5d
            3 -> 0x26
            4 -> 0x30
            5 -> 0x58
            else -> 0x48
        }
        chars[idx] = (chars[idx].code xor (i xor key)).toChar()
    }
    return String(chars).intern()
}
