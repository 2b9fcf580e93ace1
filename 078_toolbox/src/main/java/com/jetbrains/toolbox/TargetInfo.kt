/*
 * Pairs a target with a description. Equality and hashing use both fields, so two instances with
 * equal strings behave as the same key in sets and maps. toString puts each field after its own
 * label from strings. The companion builds those labels once, when the class loads, from two
 * segment blobs; the first blob's segments come first in the array.
 */
package com.jetbrains.toolbox

class TargetInfo(val target: String, val description: String) {
    companion object {
        private val strings: Array<String>

        private fun toCharKey(s: String): CharArray {
            val ca = s.toCharArray()
            // Only a one-character input is changed here, by XOR with 39, before the position mask
            // is applied.
            if (ca.size < 2) ca[0] = (ca[0].toInt() xor 39).toChar()
            return ca
        }

        // Decodes an obfuscated string with a per-position XOR mask
        private fun decodeChars(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask: Int
                when (index % 7) {
                    0 -> mask = 95
                    1 -> mask = 72
                    2 -> mask = 78
                    3 -> mask = 116
                    4 -> mask = 17
                    5 -> mask = 114
                    else -> mask = 39
                }
                chars[index] = (chars[index].toInt() xor (seed xor mask)).toChar()
            }

            return String(chars).intern()
        }

        // Splits a blob of length-prefixed segments and decodes each segment
        private fun decodeSegments(blob: String, firstLength: Int, seed: Int, out: MutableList<String>) {
            var length = firstLength
            var index = -1
            while (true) {
                index++
                out.add(decodeChars(seed, toCharKey(blob.substring(index, index + length))))
                index += length
                if (index >= blob.length) return
                // Every length after the first is the code of the character just before the
                // segment.
                length = blob[index].toInt()
            }
        }

        init {
            val decoded = mutableListOf<String>()
            decodeSegments("", 11, 25, decoded)
            decodeSegments("", 14, 100, decoded)
            strings = decoded.toTypedArray()
        }
    }

    override fun toString(): String {
        // strings[1] labels the target and strings[2] labels the description.
        return strings[1] + target + strings[2] + description + ""
    }

    override fun hashCode(): Int {
        // For example, with target hash 2 and description hash 5 the result is 2*31+5 = 67. Larger
        // hashes wrap around on Int overflow.
        return target.hashCode() * 31 + description.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        // A subclass instance can be equal to a TargetInfo, because the check uses is rather than
        // comparing classes.
        return if (this === other) true else (other is TargetInfo && (this.target == other.target) && (this.description == other.description))
    }
}
