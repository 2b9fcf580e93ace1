/*
 * Wraps a Long revision number as a value type whose equality and hash follow that number alone.
 * Its text form is a prefix followed by the number. The companion decodes the prefix once, when it
 * is initialized, from a single chunk, with no table or length-prefix walk.
 */
package com.jetbrains.toolbox

class Revision(val value: Long) {
    override fun toString(): String {
        return "${prefix}$value"
    }

    override fun hashCode(): Int {
        // Long.hashCode folds the high 32 bits into the low 32 bits as value xor (value ushr 32),
        // so 5L hashes to 5.
        return value.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Revision) return false

        if (value != other.value) return false

        return true
    }

    companion object {
        /**
         * Decoded with key 95 and stored, so toString only concatenates and never decodes again.
         */
        private val prefix: String = decodeString(95, toCharArrayXor(""))

        private fun toCharArrayXor(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                // A chunk shorter than two characters is first flipped with 0x3b.
                cs[0] = (cs[0].code xor 0x3b).toChar()
            }
            return cs
        }

        // XOR-decodes a chunk with the given key and a position-dependent mask
        private fun decodeString(i: Int, cs: CharArray): String {
            // Each character is XORed with 95 ^ mask[pos % 7]; at position 0 that is 95 ^ 106 =
            // 53.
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
                    0 -> 106
                    1 -> 119
                    2 -> 67
                    3 -> 43
                    4 -> 59
                    5 -> 127
                    else -> 59
                }
                target[idx] = (ch.code xor (keyValue xor mask)).toChar()
                pos++
            }
        }
    }
}
