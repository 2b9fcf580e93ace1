/*
 * Ordered pair of two fR values with value equality. equals and hashCode compare first and second
 * in that order. toString prints a stored prefix, then first, a stored separator and second. The
 * stored strings are unpacked once when the companion initializes.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class ValuePair(val first: fR, val second: fR) {
    companion object {
        private val strings: Array<String> = unpackStrings()

        @Suppress("UNCHECKED_CAST")
        private fun unpackStrings(): Array<String> {
            val result = arrayOfNulls<String>(4)
            // Seed 19 is used for the first pass and seed 47 for the second, which continues at
            // the slot index the first pass returned.
            val count = unpack("", 7, 19, result, 0)
            unpack("", 4, 47, result, count)
            return result as Array<String>
        }

        // Chunks are stored back to back; every chunk after the first is preceded by its length
        private fun unpack(packed: String, firstLength: Int, seed: Int, into: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var index = -1
            while (true) {
                index++
                into[count++] = decode(seed, packed.substring(index, index + length))
                index += length
                if (index >= packed.length) return count
                length = packed[index].code
            }
        }

        // Reverses the XOR masking of a stored string constant
        private fun decode(seed: Int, chunk: String): String {
            val chars = chunk.toCharArray()
            // A single-character chunk gets one extra XOR before the position loop, so its result
            // differs from the plain per-position mask.
            if (chars.size < 2) chars[0] = (chars[0].code xor 0xb).toChar()
            for (i in chars.indices) {
                val key = when (i % 7) {
                    0 -> 42
                    1 -> 104
                    2 -> 3
                    3 -> 87
                    4 -> 54
                    5 -> 46
                    else -> 11
                }
                chars[i] = (chars[i].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun toString(): String {
        return strings[1] + this.first + strings[0] + this.second
    }

    override fun hashCode(): Int {
        var result = this.first.hashCode()
        // Order matters here. Hashes 2 and 3 give 31 * 2 + 3 = 65, while the swapped pair gives
        // 95, which matches equals comparing the fields position by position.
        result = 31 * result + this.second.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ValuePair) return false
        if (this.first != other.first) return false
        if (this.second != other.second) return false
        return true
    }
}
