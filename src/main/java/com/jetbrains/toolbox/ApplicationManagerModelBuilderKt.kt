/*
 * Builds the timezone constant at class load by turning a char array into a string through a
 * position-keyed XOR.
 */
@file:JvmName("ApplicationManagerModelBuilderKt")

package com.jetbrains.toolbox

import java.time.ZoneId

val JETBRAINS_ACCOUNT_TIMEZONE: ZoneId = ZoneId.of(decipher(90, keyedChars("")))

private fun keyedChars(text: String): CharArray {
    val chars = text.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x1f).toChar()
    }
    return chars
}

private fun decipher(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 46
            1 -> 39
            2 -> 73
            3 -> 37
            4 -> 29
            5 -> 29
            else -> 31
        }
        // The mask repeats every seven indices; index 8 uses mask 39, so that char is XORed with
        // 90 xor 39 = 125.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    // Interning returns the canonical shared instance of the string.
    return String(chars).intern()
}
