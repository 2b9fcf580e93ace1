/*
 * Provides the ExternalResourceLoader default factory, whose invoke calls error and never returns
 * a loader; the message comes from decode over toXorChars, computed once at object initialization.
 */
package com.jetbrains.toolbox.demo

import com.jetbrains.toolbox.ExternalResourceLoader

internal object LocalExternalResourceLoaderFallback : () -> ExternalResourceLoader {
    private val message = decode(90, toXorChars(""))

    override fun invoke(): ExternalResourceLoader = error(message)
}

/**
 * Arrays of two or more chars pass through unchanged; shorter ones have char 0 XORed with decode's
 * case-6 key.
 */
private fun toXorChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 6).toChar()
    }
    return chars
}

/**
 * Each char becomes char xor (i xor key), in place; index 11 gives 11 % 7 = 4, so key 0x31
 * applies.
 */
private fun decode(i: Int, chars: CharArray): String {
    for (idx in chars.indices) {
        val key = when (idx % 7) {
            0 -> 0x11
            1 -> 0x31
            2 -> 0x6e
            3 -> 0x26
            4 -> 0x31
            5 -> 0x75
            else -> 0x06
        }
        chars[idx] = (chars[idx].code xor (i xor key)).toChar()
    }
    return String(chars).intern()
}
