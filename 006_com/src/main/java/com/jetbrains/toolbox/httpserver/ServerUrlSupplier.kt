/*
 * Builds a string from a fixed prefix and the holder's string form, built again on each call, so
 * the result follows the holder's current state.
 */
package com.jetbrains.toolbox.httpserver

class ServerUrlSupplier(private val holder: ServerHolder) : () -> String {

    private companion object {
        /**
         * Decoded once, when the companion object is first used.
         */
        private val prefix: String = decodePrefix()

        private fun decodePrefix(): String = unscramble(48, mask(""))

        private fun mask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x32).toChar()
            }
            return chars
        }

        /** XORs every char with [key] and a position-dependent value, then interns the result. */
        private fun unscramble(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The salt repeats every seven positions; for example, index 8 uses salt 83, so
                // that char is XORed with 48 xor 83 = 99.
                val salt = when (index % 7) {
                    0 -> 68
                    1 -> 83
                    2 -> 86
                    3 -> 80
                    4 -> 75
                    5 -> 125
                    else -> 50
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun invoke(): String {
        return buildName()
    }

    fun buildName(): String = buildString {
        append(prefix)
        // Appended through the holder's toString, read at call time.
        append(holder)
    }
}
