/*
 * Wraps a Long so that two instances compare equal and hash alike exactly when their numbers
 * match, and prints it after a label that the companion's init block decodes once when the class
 * loads.
 */
package com.jetbrains.toolbox

class LongId(val value: Long) {
    companion object {
        private val label: String

        // Applies the single-character mask used by the string table.
        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            // A one-character input has its only character XORed with 42 before decoding, and
            // longer inputs pass through unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code.toInt() xor 42).toChar()
            }
            return chars
        }

        // Decodes an obfuscated string constant with the given key.
        private fun decodeString(key: Int, ciphertext: CharArray): String {
            for (i in ciphertext.indices) {
                // Each character is XORed with the key combined with one of seven constants chosen
                // by index modulo 7; with key 127, index 8 gives 8 % 7 = 1, so the mask is 127 xor
                // 123 = 4.
                ciphertext[i] = (ciphertext[i].code.toInt() xor (key xor when (i % 7) {
                    0 -> 10
                    1 -> 123
                    2 -> 20
                    3 -> 70
                    4 -> 80
                    5 -> 126
                    else -> 42
                })).toChar()
            }
            // intern() returns the canonical pooled instance, so equal decoded texts share one
            // String object.
            return String(ciphertext).intern()
        }

        init {
            val key = 127
            label = decodeString(key, toXorChars(""))
        }
    }

    /**
     * The hash is derived from value alone, matching equals, so equal ids land in the same bucket
     * when used as map or set keys.
     */
    override fun hashCode(): Int {
        return value.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other is LongId) {
            if (value == other.value) return true
        }

        return false
    }

    override fun toString(): String {
        return "$label$value" + ""
    }
}
