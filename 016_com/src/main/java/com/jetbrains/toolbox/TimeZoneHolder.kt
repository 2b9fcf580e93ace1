package com.jetbrains.toolbox

import java.time.ZoneId

object TimeZoneHolder {
    // Single-character entries carry an extra mask on their only character.
    private fun decodeChars(value: String): CharArray {
        val chars = value.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 101).toChar()
        }
        return chars
    }

    // Unmasks every character with the key combined with a position-dependent value.
    private fun decodeString(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val c = chars[index]
            val mask = when (index % 7) {
                0 -> 60
                1 -> 39
                2 -> 121
                3 -> 90
                4 -> 25
                5 -> 26
                else -> 101
            }
            chars[index] = (c.code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }

    val ZONE: ZoneId = ZoneId.of(decodeString(120, decodeChars("")))
}
