/*
 * Holds a start date, an end date and an enabled flag as a value object whose equality and hash
 * code cover all three fields. Its text form joins the fields with separators taken from a small
 * string table in the companion. That table is built once, when the class is first loaded, by
 * reading length-prefixed runs from a packed string and XOR-ing each character back into text.
 */
package com.jetbrains.toolbox

import java.time.LocalDate

class DateRangeInfo(private var startDate: LocalDate, private var endDate: LocalDate, private var enabled: Boolean) {

    override fun toString(): String {
        return "${strings[2]}${startDate}${strings[0]}${endDate}${strings[1]}${enabled}"
    }

    override fun hashCode(): Int {
        // Each field is folded in with the usual multiply-by-31 step, and the flag adds 1 or 0.
        // Because this covers exactly the fields that equals compares, equal ranges always hash
        // alike.
        var result: Int = startDate.hashCode()
        result = 31 * result + endDate.hashCode()
        result = 31 * result + (if (enabled) 1 else 0)
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The type check also rejects null, so the field comparisons below never see a null other.
        if (other !is DateRangeInfo) return false

        if (startDate != other.startDate) return false
        if (endDate != other.endDate) return false
        if (enabled != other.enabled) return false

        return true
    }

    companion object {
        // Encoded string table; each entry is preceded by its length as a char.
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = arrayOfNulls<String>(3).let { table ->
            val encoded = ""
            var count = 0
            var length = 11
            var index = -1
            // The first entry's length is fixed at 11, so index starts at -1 and the increment
            // moves it to 0. After each entry, index rests on the next entry's length char, which
            // the following increment skips.
            while (true) {
                index++
                table[count++] = decode(11, toChars(encoded.substring(index, index + length)))
                index += length
                if (index >= encoded.length) {
                    break
                }
                length = encoded[index].code
            }
            table as Array<String>
        }

        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            // A one-character entry gets an extra XOR with 0x69 before the common decode step.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x69).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask cycles through seven values by position. For example, the character at
                // index 8 uses 8 % 7 = 1, so the mask is 58 and the character is XOR-ed with 11
                // xor 58.
                val mask = when (index % 7) {
                    0 -> 28
                    1 -> 58
                    2 -> 97
                    3 -> 114
                    4 -> 80
                    5 -> 118
                    else -> 105
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning makes the pooled instance the one stored in the table.
            return String(chars).intern()
        }
    }
}
