/*
 * Wraps an fR value and orders instances by an integer count read from it. count looks up a stored
 * key through value.a and converts the result with getInt. equals, hashCode and compareTo all use
 * only that count, and isPositive checks whether it is above zero.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class VersionInfo(val value: fR) : Comparable<VersionInfo> {
    companion object {
        private val strings: Array<String> = unpackStrings()

        @Suppress("UNCHECKED_CAST")
        private fun unpackStrings(): Array<String> {
            val result = arrayOfNulls<String>(3)
            // One pass fills all three slots, so its returned count is not needed.
            unpack("", 4, 83, result, 0)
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
            if (chars.size < 2) chars[0] = (chars[0].code xor 0xd).toChar()
            for (i in chars.indices) {
                val key = when (i % 7) {
                    0 -> 66
                    1 -> 30
                    2 -> 84
                    3 -> 124
                    4 -> 126
                    5 -> 81
                    else -> 13
                }
                chars[i] = (chars[i].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }

    val isPositive: Boolean
        get() = this.count > 0
    val count: Int
        get() = getInt(this.value.a(strings[2]), 0)

    override fun equals(other: Any?): Boolean {
        // Two instances whose values differ but whose counts match are equal. There is no identity
        // shortcut.
        if (other !is VersionInfo) return false
        return this.count == other.count
    }

    override fun hashCode(): Int {
        return this.count
    }

    override operator fun compareTo(other: VersionInfo): Int {
        // Example: counts 3 and 5 give -2, so the first instance sorts before the second.
        return this.count - other.count
    }
}
