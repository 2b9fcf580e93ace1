/*
 * Decodes the private constant SPACE_CLOUD when the file class loads, using local helpers that
 * follow the companion's scheme with a 0x38 single-character XOR and a different mask cycle.
 */
@file:JvmName("SpaceVcsInfoProviderKt")

package com.jetbrains.toolbox

// Stored encrypted and decoded when the file class is loaded
private val SPACE_CLOUD: String = decode(52, toChars(""))

private fun toChars(value: String): CharArray {
    val chars = value.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x38).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 40
            1 -> 73
            2 -> 106
            3 -> 105
            4 -> 82
            // Positions 5 and 6 share mask 56.
            5 -> 56
            else -> 56
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
