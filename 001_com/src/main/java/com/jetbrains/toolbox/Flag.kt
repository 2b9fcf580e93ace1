/*
 * Wraps one mutable boolean. Equality and hashing depend only on enabled, and toString prefixes
 * the value with a label decoded from a string when the companion object is initialized.
 */
package com.jetbrains.toolbox

class Flag(enabled: Boolean = false) {
    /**
     * Starts as false, then the init block copies the constructor argument in, because property
     * initializers and init blocks run in declaration order.
     */
    var enabled = false

    override fun toString(): String {
        return "$label$enabled"
    }

    /**
     * Returns 1 for true and 0 for false, so the hash changes whenever enabled is reassigned.
     */
    override fun hashCode(): Int {
        return if (enabled) 1 else 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Flag) return false
        return enabled == other.enabled
    }

    companion object {
        // Scrambled label, unpacked once when the class loads
        private val label: String = decrypt(18, toChars(""))

        /**
         * A one-char input is XORed with 0x25 before decrypt runs.
         */
        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x25).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed with key xor a salt chosen by index mod 7. With key 18, index 0 uses
         * 18 xor 17, which is 3.
         */
        private fun decrypt(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 17
                    1 -> 98
                    2 -> 116
                    3 -> 73
                    4 -> 94
                    5 -> 106
                    else -> 37
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }

    init {
        this.enabled = enabled
    }
}
