/*
 * Mutable holder for one success flag, with equality and hashing based on that flag. toString
 * joins a prefix, decoded once in the companion, with the flag.
 */
package com.jetbrains.toolbox

class OperationResult (var successful: Boolean = false) {
    override fun toString(): String = TO_STRING_PREFIX + successful + ""

    override fun hashCode(): Int {
        // The hash is 1 for success and 0 otherwise, which agrees with equals. Because successful
        // is a var, changing it alters the hash of an object already used as a set member or map
        // key.
        val result = if (successful) 1 else 0
        return result
    }

    override fun equals(other: Any?): Boolean {
        // Identical references skip the checks and count as equal.
        if (this !== other) {
            if (other !is OperationResult) return false
            if (successful != other.successful) return false
        }
        return true
    }

    companion object {
        private val TO_STRING_PREFIX = decode(3, keyChars(""))

        private fun keyChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x55).toChar()
            }
            return chars
        }

        // Reverses the per-character XOR applied to the stored string constant.
        private fun decode(key: Int, chars: CharArray): String {
            // Each mask is XORed with key 3 before being applied.
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 76
                    1 -> 71
                    2 -> 15
                    3 -> 88
                    4 -> 14
                    5 -> 58
                    else -> 85
                }
                chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
