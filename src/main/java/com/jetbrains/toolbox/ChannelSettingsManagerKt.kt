/*
 * Holds settingsFileName, produced from a scrambled literal with this file's own routines, where a
 * lone character is XORed with 0x65 and then each char with 49 combined with a seven-step mask.
 * JvmName fixes the facade class name, and JvmField exposes the value as a static field.
 */
@file:JvmName("ChannelSettingsManagerKt")

package com.jetbrains.toolbox

@JvmField
val settingsFileName: String = decode(49, scramble(""))

// String constants are stored in scrambled form and decoded on class initialization.
private fun scramble(text: String): CharArray {
    val chars = text.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x65).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        val mask = when (index % 7) {
            0 -> 55
            1 -> 122
            2 -> 48
            3 -> 49
            4 -> 42
            5 -> 121
            else -> 101
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
