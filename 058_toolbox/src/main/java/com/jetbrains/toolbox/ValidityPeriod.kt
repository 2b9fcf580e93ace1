/*
 * A value type for a start date, an end date and an active flag, with equality, hashing and text
 * all built from those three fields. toString interleaves the fields with three labels decoded
 * once into the companion's table.
 */
package com.jetbrains.toolbox

import java.time.LocalDate

class ValidityPeriod(
    private var startDate: LocalDate,
    private var endDate: LocalDate,
    private var active: Boolean
) {
    override fun toString(): String {
        // The fields appear in the order start, end, active, each preceded by table entry 2, 1 and
        // 0 in turn.
        return strings[2] + startDate + strings[1] + endDate + strings[0] + active + ""
    }

    /**
     * This mirrors equals over the same three fields, so equal periods hash equally. For example,
     * an active period gives 31*(31*h(start)+h(end))+1.
     */
    override fun hashCode(): Int {
        var result = startDate.hashCode()
        result = 31 * result + endDate.hashCode()
        result = 31 * result + (if (active) 1 else 0)
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ValidityPeriod) return false

        if (startDate != other.startDate) return false
        if (endDate != other.endDate) return false
        if (active != other.active) return false

        return true
    }

    companion object {
        // Packed string: each chunk is prefixed by its length, the first length is given here
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = run {
            // The first chunk is 12 chars long, and each later chunk's length is the code of the
            // char before it. All three chunks are decoded with key 30.
            val result = arrayOfNulls<String>(3)
            var index = 0
            val encoded = ""
            val length = encoded.length
            var chunk = '\u000c'.code
            var pos = -1
            while (true) {
                pos++
                result[index++] = decode(30, decodeChars(encoded.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= length) break
                chunk = encoded[pos].code
            }
            result as Array<String>
        }

        private fun decodeChars(x: String): CharArray {
            val chars = x.toCharArray()
            if (chars.size >= 2) return chars
            // A single-char chunk is XORed with '_' before the shared decoding.
            chars[0] = (chars[0].code xor '_'.code).toChar()
            return chars
        }

        private fun decode(x: Int, y: CharArray): String {
            for (j in y.indices) y[j] = (y[j].code xor (x xor when (j % 7) {
                0 -> 'E'
                1 -> 'y'
                2 -> '='
                3 -> '-'
                4 -> 'K'
                5 -> '>'
                else -> '_'
            }.code)).toChar()
            val hex = String(y)
            return hex.intern()
        }

    }
}
