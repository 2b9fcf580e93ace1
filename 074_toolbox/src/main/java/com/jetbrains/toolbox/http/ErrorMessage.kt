/*
 * Builds error text lazily from a throwable: a prefix decoded once in the companion, then the
 * cause's message, which is written as "null" when the throwable carries none.
 */
package com.jetbrains.toolbox.http

internal class ErrorMessage(private val cause: Throwable) : () -> String {
    override fun invoke(): String {
        return prefix + cause.message
    }

    companion object {
        private val prefix = decode(98, toChars(""))

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1d).toChar()
            }
            return chars
        }

        /**
         * The change happens in place, with index i using key 98 XOR the mask for i mod 7; at
         * index 0 that is 98 xor 26 = 120, and applying decode twice restores the input.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 26
                    1 -> 92
                    2 -> 70
                    3 -> 6
                    4 -> 64
                    5 -> 102
                    else -> 29
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
