/*
 * Default factory for OSIntegrationManager whose invoke always calls error; its message is
 * computed once at object initialization by toXorChars and then decode.
 */
package com.jetbrains.toolbox.demo

import com.jetbrains.toolbox.OSIntegrationManager

internal object LocalOsIntegrationFallback : () -> OSIntegrationManager {
    private val message = decode(125, toXorChars(""))

    override fun invoke(): OSIntegrationManager = error(message)
}

/**
 * Leaves arrays of two or more chars untouched; shorter ones get char 0 XORed with 0x62, decode's
 * case-6 key.
 */
private fun toXorChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x62).toChar()
    }
    return chars
}

/**
 * Mutates chars in place with i xor the key for idx % 7; index 15 gives 15 % 7 = 1, so key 0x49
 * applies.
 */
private fun decode(i: Int, chars: CharArray): String {
    for (idx in chars.indices) {
        val key = when (idx % 7) {
            0 -> 0x52
            1 -> 0x49
            2 -> 0x37
            3 -> 0x61
            4 -> 0x51
            5 -> 0x72
            else -> 0x62
        }
        chars[idx] = (chars[idx].code xor (i xor key)).toChar()
    }
    return String(chars).intern()
}
