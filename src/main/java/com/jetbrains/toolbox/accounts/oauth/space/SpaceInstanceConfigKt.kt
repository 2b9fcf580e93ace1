/*
 * Builds SPACE_BASE_URL at class load by passing an encoded literal through the same toChars and
 * decode steps as SpaceInstanceConfig, with its own masks, key 87 and a 0x7e single-char XOR.
 */
@file:JvmName("SpaceInstanceConfigKt")

package com.jetbrains.toolbox.accounts.oauth.space

val SPACE_BASE_URL: String = decode(87, toChars(""))

private fun toChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x7e).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        val mask = when (index % 7) {
            0 -> 110
            1 -> 103
            2 -> 113
            3 -> 6
            4 -> 94
            5 -> 30
            else -> 126
        }
        // Each char is XORed with key xor mask, so index 0 uses 87 xor 110.
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
