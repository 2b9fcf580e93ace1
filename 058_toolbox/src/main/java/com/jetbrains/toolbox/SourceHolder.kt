/*
 * Wraps one fR value in a read-only source property. Its companion only derives nullMessage when
 * the class is initialized, using a per-character XOR routine.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

internal class SourceHolder(val source: fR) {

    companion object {
        private val nullMessage = decryptString(101, decodeKey(""))

        // Decoding of the obfuscated string constants.
        private fun decodeKey(s: String): CharArray {
            val charArray = s.toCharArray()
            if (charArray.size < 2) {
                // A one-character input gets an additional XOR with 47 before the main pass.
                charArray[0] = (charArray[0].code xor 47).toChar()
            }
            return charArray
        }

        private fun decryptString(key: Int, charArray: CharArray): String {
            var index = 0
            while (index < charArray.size) {
                val c = charArray[index]
                val mask = when (index % 7) {
                    0 -> 50
                    1 -> 16
                    2 -> 23
                    3 -> 53
                    4 -> 62
                    5 -> 2
                    else -> 47
                }
                // The XOR uses key 101 combined with one of seven masks chosen by index modulo 7,
                // and the result is interned.
                charArray[index] = (c.code xor (key xor mask)).toChar()
                index = index + 1
            }
            return String(charArray).intern()
        }
    }
}
