/*
 * Holds a start date, an end date and an active flag, with equality, hash and text form all built
 * from those three fields. The text form mixes them with labels from a companion string table,
 * which is decoded once when the class is initialized.
 */
package com.jetbrains.toolbox

import java.time.LocalDate

class DateRange(
    var startDate: LocalDate,
    var endDate: LocalDate,
    private var active: Boolean
) {

    override fun toString(): String {
        // The labels and fields are joined in a fixed order: label 2, start, label 0, end, label
        // 1, flag.
        return (strings[2] + startDate + strings[0] + endDate
                + strings[1] + active
                + "")
    }

    /**
     * The dates are var, so changing one after storing the object in a hash-based collection
     * changes its hash.
     */
    override fun hashCode(): Int {
        var result = startDate.hashCode()
        result = 31 * result + endDate.hashCode()
        result = 31 * result + if (active) 1 else 0
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // All three fields that feed hashCode are compared, so equal objects always hash alike.
        return (other is DateRange
                && startDate == other.startDate
                && endDate == other.endDate
                && active == other.active)
    }

    companion object {
        // String table, stored encoded and decoded when the class is initialized.
        private val strings: Array<String> = run {
            val decoded = ArrayList<String>()
            decodeSegment("", 11, 75, decoded)
            decoded.toTypedArray()
        }

        // Each entry is followed by a char holding the length of the next entry.
        private fun decodeSegment(data: String, firstLength: Int, key: Int, into: MutableList<String>) {
            var position = 0
            var length = firstLength
            while (true) {
                // Each entry's length comes from the char just before it. For example, firstLength
                // 3 takes three chars, and if the next char has code 5, the entry after it is five
                // chars long.
                into += decode(key, data.substring(position, position + length))
                position += length
                if (position >= data.length) break
                length = data[position].code
                position++
            }
        }

        private fun decode(key: Int, text: String): String {
            val chars = text.toCharArray()
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x3e).toChar()
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 6
                    1 -> 100
                    2 -> 18
                    3 -> 113
                    4 -> 103
                    5 -> 100
                    else -> 62
                }
                // Each char is XORed with the key XORed with a mask that cycles every seven
                // indices. At index 8 with key 75: 8 % 7 = 1, mask 100, and 75 xor 100 = 47.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
