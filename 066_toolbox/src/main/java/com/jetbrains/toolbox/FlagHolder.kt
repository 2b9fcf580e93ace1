/*
 * A mutable boolean wrapper whose equality and hash depend only on enabled. toString puts a text,
 * decoded once in the companion, before the value. Because enabled is a var, changing it changes
 * hashCode, so leave it unchanged while the object sits in a hash-based collection.
 */
package com.jetbrains.toolbox

public class FlagHolder(public var enabled: Boolean = false) {
    override fun toString(): String {
        return "$description$enabled"
    }

    override fun hashCode(): Int {
        // true hashes to 1 and false to 0, which keeps hashing consistent with equals.
        return if (enabled) 1 else 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is FlagHolder) return false

        if (enabled != other.enabled) return false

        return true
    }

    private companion object {
        /**
         * The text is decoded as one piece with key 13, with no splitting by length prefixes.
         */
        private val description: String = decodeChars(13, prepareChars(""))

        // A one-character piece gets its character flipped before decoding.
        private fun prepareChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x73).toChar()
            }
            return chars
        }

        // XORs every character with the key and a mask cycling over seven positions.
        private fun decodeChars(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 95
                    1 -> 122
                    2 -> 28
                    3 -> 92
                    4 -> 85
                    5 -> 93
                    else -> 115
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
