/*
 * Computes a private base URL once, during file-level initialisation, by passing a string through
 * this file's toKeyChars and decode with seed 94.
 */
package com.jetbrains.toolbox.accounts

private val SPACE_BASE_URL: String = decode(94, toKeyChars(""))

private fun toKeyChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x58).toChar()
    }
    return chars
}

// XORs every char with the seed and a key that repeats every 7 chars
private fun decode(seed: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val key = when (i % 7) {
            0 -> 10
            1 -> 103
            2 -> 33
            3 -> 97
            4 -> 124
            5 -> 55
            else -> 88
        }
        chars[i] = (chars[i].code xor (seed xor key)).toChar()
    }
    // The result is interned, so equal decoded strings share one instance.
    return String(chars).intern()
}
