/*
 * Supplies one ZoneId, resolved once when the object initializes from a string recovered with key
 * 117 and a seven-step XOR mask cycle.
 */
package com.jetbrains.toolbox

import java.time.ZoneId

object ZoneHolder {
    /**
     * ZoneId.of throws for a malformed id, so any failure surfaces while this object initializes.
     */
    private val zone: ZoneId = ZoneId.of(decodeChars(117, toKeyChars("")))

    fun getZone(): ZoneId {
        return zone
    }

    private fun toKeyChars(s: String): CharArray {
        val cs = s.toCharArray()
        if (cs.size < 2) {
            // A single-char input gets an extra XOR with 0x76 first.
            cs[0] = (cs[0].code xor 0x76).toChar()
        }
        return cs
    }

    private fun decodeChars(key: Int, cs: CharArray): String {
        for (index in cs.indices) {
            val mask = when (index % 7) {
                0 -> 10
                1 -> 95
                2 -> 72
                3 -> 102
                4 -> 75
                5 -> 52
                else -> 118
            }
            cs[index] = (cs[index].code xor (key xor mask)).toChar()
        }
        return String(cs).intern()
    }
}
