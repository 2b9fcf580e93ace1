/*
 * Provides one ZoneId, built when the object is first initialized from a string unpacked in place.
 */
package com.jetbrains.toolbox

import java.time.ZoneId

object ZoneIds {
    /**
     * ZoneId.of runs once; an invalid id would throw DateTimeException during object
     * initialization.
     */
    @JvmStatic val zone: ZoneId = ZoneId.of(decodeString(55, decodeChars("")))

    @Suppress("NOTHING_TO_INLINE") private inline fun decodeChars(toDecode: String): CharArray {
        val chars = toDecode.toCharArray()
        if (1 < chars.size) {
            return chars
        }
        chars[0] = chars[0].code.xor(123).toChar()
        return chars
    }

    @Suppress("NOTHING_TO_INLINE") private inline fun decodeString(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val c = chars[index]
            val k1 = when (index % 7) {
                0 -> 60
                1 -> 45
                2 -> 79
                3 -> 106
                4 -> 126
                5 -> 50
                else -> 123
            }
            // Each char is XORed with 55 XOR a value cycling by index mod 7.
            chars[index] = c.code.xor(key.xor(k1)).toChar()
        }
        return String(chars).intern()
    }
}
