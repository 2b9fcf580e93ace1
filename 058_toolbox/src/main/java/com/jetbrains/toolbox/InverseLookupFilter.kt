/*
 * Accepts exactly the names that Singletons.instance rejects, so combining it with other filters
 * in an AllOfFilter excludes what that matcher selects. A companion string is decoded once at
 * class initialisation.
 */
package com.jetbrains.toolbox

class InverseLookupFilter : ItemFilter() {
    override fun matches(n: String): Boolean {
        return !Singletons.instance.matches(n)
    }

    companion object {
        private val decodedValue: String = decode("")

        // Decodes an encoded string.
        private fun decode(encoded: String): String {
            val chars = encoded.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x38).toChar()
            }
            // Each character is XORed with 45 xor a mask chosen by its index modulo 7.
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 72
                    1 -> 54
                    2 -> 115
                    3 -> 92
                    4 -> 39
                    5 -> 115
                    else -> 56
                }
                chars[index] = (chars[index].code xor (45 xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
