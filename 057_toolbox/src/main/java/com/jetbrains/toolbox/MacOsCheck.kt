/*
 * Reports a Mac only when JNA detects macOS and PlatformInfo's variant equals a string decoded
 * once when the object is initialized.
 */
package com.jetbrains.toolbox

import com.sun.jna.Platform

internal object MacOsCheck : () -> Boolean {

    private val expectedVariant = decode(
        105, toXorChars(
            ""
        )
    )

    override fun invoke(): Boolean {
        return isMacOs()
    }

    private fun toXorChars(value: String): CharArray {
        val result: CharArray = value.toCharArray()
        // A single-char input gets an extra XOR with 70 before decode applies the positional
        // masks.
        if (result.size < 2) {
            result[0] = (result[0].code xor 70).toChar()
        }
        return result
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 39

                1 -> 71

                2 -> 38

                3 -> 50

                4 -> 95

                5 -> 127

                else -> 70
            }
            // The effective XOR for each char is key 105 xor that position's mask. Position 0 uses
            // 105 xor 39 = 78.
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }

    fun isMacOs(): Boolean {
        return Platform.isMac() && PlatformInfo.instance.platformVariant() == expectedVariant
    }
}
