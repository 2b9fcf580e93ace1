/*
 * Holds one ZoneId, resolved once when the object initializes from text produced by the
 * per-character XOR decode below. ZoneId.of throws if that text is not a valid zone ID, and
 * initialization fails with it.
 */
package com.jetbrains.toolbox

import java.time.ZoneId

object ZoneHolder {
    val zone: ZoneId = ZoneId.of(decode(8, prepare("")))

    private fun prepare(s: String): CharArray {
        val cs = s.toCharArray()
        if (cs.size < 2) {
            cs[0] = (cs[0].code xor 4).toChar()
        }
        return cs
    }

    // Decodes an obfuscated string literal.
    private fun decode(key: Int, cs: CharArray): String {
        for (index in cs.indices) {
            val mask = when (index % 7) {
                0 -> 17
                1 -> 68
                2 -> 53
                3 -> 73
                4 -> 102
                5 -> 85
                else -> 4
            }
            cs[index] = (cs[index].code xor (key xor mask)).toChar()
        }
        return String(cs).intern()
    }
}
