/*
 * Holds a mutable success flag; toString prints a prefix, computed once at class load, followed by
 * the flag's value.
 */
package com.jetbrains.toolbox

data class Flag(var successful: Boolean = false) {

    companion object {
        /**
         * Computed once, when the companion is initialised, using key 116.
         */
        private val prefix = decode(116, prepare(""))

        private fun prepare(segment: String): CharArray {
            val chars = segment.toCharArray()
            // Only a one-char input is flipped with 0x10 first.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x10).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 4
                    1 -> 21
                    2 -> 58
                    3 -> 91
                    4 -> 107
                    5 -> 60
                    else -> 16
                }
                // The XOR uses key XOR mask; at index 0 that is 116 xor 4 = 112.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun toString(): String = prefix + successful + ""
}
