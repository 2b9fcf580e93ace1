/*
 * Accepts exactly the names that StringMatcher.Companion rejects, inverting that matcher for use
 * wherever an ItemFilter is expected. A companion string is decoded once at class initialisation.
 */
package com.jetbrains.toolbox

class InverseStringFilter : ItemFilter() {
    override fun matches(n: String): Boolean {
        return !StringMatcher.Companion.matches(n)
    }

    companion object {
        private val decodedValue: String = decode("")

        // Decodes an encoded string.
        private fun decode(encoded: String): String {
            val chars = encoded.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x67).toChar()
            }
            // Each character is XORed with 54 xor a mask chosen by its index modulo 7.
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 109
                    1 -> 19
                    2 -> 47
                    3 -> 112
                    4 -> 55
                    5 -> 3
                    else -> 103
                }
                chars[index] = (chars[index].code xor (54 xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
