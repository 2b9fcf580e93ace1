/*
 * Holds two fR values as an immutable pair with value-based equality. equals and hashCode both
 * depend on the two components in order, which keeps them consistent for use as hash keys.
 * toString joins the components with entries from the string table.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class ValuePair(val first: fR, val second: fR) {
    override fun toString(): String {
        return StringBuilder().append(strings[3])
            .append(first)
            .append(strings[0])
            .append(second)
            .append("").toString()
    }

    override fun hashCode(): Int {
        // Order matters: with component hashes 2 and 3 the result is 2*31+3 = 65, while the
        // swapped pair gives 3*31+2 = 95; large hashes wrap around in Int arithmetic.
        return first.hashCode() * 31 + second.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        // Component equality delegates to fR.equals, so pairs whose components are distinct
        // objects but equal still compare equal.
        if (other is ValuePair) {
            return first == other.first && second == other.second
        }

        return false
    }

    companion object {
        private val strings = decodeAll()

        // Unpacks the obfuscated string table: two packed blocks, each decoded with its own key.
        private fun decodeAll(): Array<String?> {
            val result = arrayOfNulls<String>(4)
            var index = 0
            var packed = ""
            var length = packed.length
            var chunkLength = 7
            var offset = -1
            var key = 19
            var secondBlock = false
            while (true) {
                offset++
                result[index++] = decode(key, toChars(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                // The character after each chunk gives the next chunk's length. Once the first
                // block runs out, the loop switches to a second block with its own key and
                // starting length, and it returns when that one ends too.
                if (offset < length) {
                    chunkLength = packed[offset].code
                    continue
                }
                if (secondBlock) return result
                packed = ""
                length = packed.length
                chunkLength = 4
                offset = -1
                key = 5
                secondBlock = true
            }
        }

        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7d).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 37
                    1 -> 32
                    2 -> 64
                    3 -> 92
                    4 -> 108
                    5 -> 106
                    else -> 125
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
