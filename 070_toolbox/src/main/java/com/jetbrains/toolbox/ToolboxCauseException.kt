/*
 * Defines an exception that passes a message and an optional cause straight to Exception. Its
 * companion computes the private messageArgName once, when the companion initializes, by running
 * prepare and then decrypt with key 124 on a literal.
 */
package com.jetbrains.toolbox

class ToolboxCauseException(message: String, cause: Throwable? = null) : Exception(message, cause) {
    companion object {


        private fun unmask(c: Char): Char {
            return (c.code xor 0x3d).toChar()
        }

        private fun prepare(str: String): CharArray {
            val cArr = str.toCharArray()
            if (cArr.size >= 2) {
                return cArr
            }
            cArr[0] = unmask(cArr[0])
            return cArr
        }

        // Decodes an obfuscated string with the given key
        private fun decrypt(key: Int, chars: CharArray): String {
            var mask: Int
            for (i in chars.indices) {
                // With key 124, position 0 XORs each char by 124 xor 117 = 9, and the pattern
                // repeats every 7 chars.
                mask = when (i % 7) {
                    0 -> 117
                    1 -> 126
                    2 -> 76
                    3 -> 86
                    4 -> 103
                    5 -> 106
                    else -> 61
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

        private
        val messageArgName = decrypt(124, prepare(""))
    }
}
