package com.jetbrains.toolbox

import java.time.ZoneId

object ZoneHolder {
    /**
     * Resolved once when the object is first used; if the decoded text is not a valid zone id,
     * ZoneId.of throws a DateTimeException and initialization fails.
     */
    val zone: ZoneId = ZoneId.of(decode(41, mask("")))

    private fun mask(value: String): CharArray {
        val chars = value.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x53).toChar()
        }
        return chars
    }

    // XOR-decodes the masked zone id.
    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // The salt repeats every seven characters.
            val salt = when (i % 7) {
                0 -> 25
                1 -> 18
                2 -> 26
                3 -> 61
                4 -> 5
                5 -> 67
                else -> 83
            }
            chars[i] = (chars[i].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }
}
