/*
 * Holds one mutable success flag and bases equality, hashing and the text form only on that flag.
 */
package com.jetbrains.toolbox

class Outcome constructor(
    var successful: Boolean = false
) {
    override fun toString(): String {
        // The decoded prefix followed by true or false.
        return cyclomatic + successful + ""
    }

    override fun hashCode(): Int {
        // The hash is 1 or 0, matching equals; because successful is a var, changing it after an
        // instance is stored in a hash set or used as a map key changes its hash.
        val result = if (successful) 1 else 0
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Outcome) return false
        if (this.successful != other.successful) return false
        return true
    }

    companion object {
        // Stored XOR-encoded and decoded on class load.
        private val cyclomatic = decode(18, prepare(""))

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x56).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val mask = when (position % 7) {
                    0 -> 65
                    1 -> 12
                    2 -> 17
                    3 -> 95
                    4 -> 106
                    5 -> 12
                    else -> 86
                }
                chars[position] = (chars[position].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
