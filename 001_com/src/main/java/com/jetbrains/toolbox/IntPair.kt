/*
 * Pairs two Ints as a value type with field-wise equality and hashing, plus a shared all-zero
 * instance exposed as empty. Its two text labels come from a table that the companion decodes from
 * a single length-prefixed sequence, using one key, 67.
 */
package com.jetbrains.toolbox

class IntPair(val first: Int, val second: Int) {
    override fun toString(): String {
        return "${strings[1]}$first${strings[0]}$second"
    }

    override fun hashCode(): Int {
        // Int.hashCode is the value itself, so the pair (2, 3) hashes to 2*31+3 = 65.
        return first.hashCode() * 31 + second.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is IntPair) return false

        if (first != other.first) return false
        if (second != other.second) return false

        return true
    }

    companion object {
        // String table used by toString, decoded from length-prefixed chunks
        private val strings: Array<String> = run {
            val result = Array(2) { "" }
            var index = 0
            var text = ""
            var textLength = "".length
            // The first chunk is 4 characters long; later lengths come from the character just
            // after each chunk.
            var width = '\u0004'
            var position = -1
            // Each pass steps over the length character, decodes one chunk into the next slot, and
            // advances; it stops once position reaches the end and otherwise reads the next width.
            while (true) {
                position++
                val chunk = decodeString(67, toCharArrayXor(text.substring(position, position + width.code)))
                result[index++] = chunk
                position += width.code
                if (position >= textLength) {
                    break
                }
                width = text[position]
            }
            result
        }

        /**
         * Created once when the companion is initialized, so empty returns the same instance on
         * every call and an identity check against it holds.
         */
        private val EMPTY = IntPair(0, 0)

        val empty: IntPair
            get() = EMPTY

        private fun toCharArrayXor(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                // Only single-character chunks get this flip with 0x36.
                cs[0] = (cs[0].code xor 0x36).toChar()
            }
            return cs
        }

        // XOR-decodes a chunk with the given key and a position-dependent mask
        private fun decodeString(i: Int, cs: CharArray): String {
            // Each character is XORed with 67 ^ mask[pos % 7]; at position 0 that is 67 ^ 125 =
            // 62, and the same mask returns at position 7.
            var count = cs.size
            var chars = cs
            var key = i
            var pos = 0
            while (true) {
                val cnt = count
                val copy = chars
                val keyCopy = key
                count = cnt
                if (cnt <= pos) {
                    return String(chars).intern()
                }
                val target = chars
                val keyValue = key
                val idx = pos
                val ch = target[idx]
                val mask: Int = when (pos % 7) {
                    0 -> 125
                    1 -> 23
                    2 -> 41
                    3 -> 101
                    4 -> 56
                    5 -> 40
                    else -> 54
                }
                target[idx] = (ch.code xor (keyValue xor mask)).toChar()
                pos++
            }
        }
    }
}
