/*
 * Exposes one ZoneId, built at load from a string passed through prepare and unmask, which work
 * like the ProductInfoParser helpers but with their own masks.
 */
@file:JvmName("ZoneHolder")

package com.jetbrains.toolbox

import java.time.ZoneId

val zone: ZoneId = ZoneId.of(unmask(56, prepare("")))

private fun prepare(s: String): CharArray {
    val chars = s.toCharArray()
    // A one-char string gets an extra xor with 9 before unmasking.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 9).toChar()
    }
    return chars
}

// Reverses the per-position xor masking of the zone id.
private fun unmask(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        val mask = when (index % 7) {
            0 -> 79
            1 -> 86
            2 -> 34
            3 -> 117
            4 -> 44
            5 -> 59
            else -> 9
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
