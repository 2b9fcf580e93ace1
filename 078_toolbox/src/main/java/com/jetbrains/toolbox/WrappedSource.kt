/*
 * Holds one fR as source and adds no behavior around it. Its companion computes a single private
 * string, once, when the class loads, using seed 59 and a mask that cycles every 7 positions.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class WrappedSource(val source: fR) {
    companion object {
        private val parameterName: String
        private fun toCharKey(s: String): CharArray {
            val ca = s.toCharArray()
            // Only a one-character input is changed here, by XOR with 95.
            if (ca.size < 2) ca[0] = (ca[0].toInt() xor 95).toChar()
            return ca
        }

        // Decodes an obfuscated string with a per-position XOR mask
        private fun decodeChars(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask: Int
                when (index % 7) {
                    0 -> mask = 34
                    1 -> mask = 16
                    2 -> mask = 36
                    3 -> mask = 108
                    4 -> mask = 123
                    5 -> mask = 97
                    else -> mask = 95
                }
                // With seed 59 at index 0, the key is 59 xor 34 = 25.
                chars[index] = (chars[index].toInt() xor (seed xor mask)).toChar()
            }

            return String(chars).intern()
        }

        init {
            parameterName =
                decodeChars(59, toCharKey(""))
        }
    }
}
