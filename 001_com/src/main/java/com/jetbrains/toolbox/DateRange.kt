/*
 * DateRange is a value object holding a start date, an end date and an enabled flag, and equality
 * and text form are built from all three fields. toString takes its literal fragments from a table
 * that decodeStrings builds once when the file loads. hashCode and equals agree field by field.
 */
package com.jetbrains.toolbox

import java.time.LocalDate

private val STRINGS: Array<String> = decodeStrings(
    3, 0x4d, intArrayOf(34, 4, 68, 110, 34, 119, 77),
    Triple("", '\u0012', 56)
)

// Decodes the string table: each segment is a run of length-prefixed chunks XOR-ed with the segment's key
private fun decodeStrings(
    count: Int,
    singleCharMask: Int,
    mask: IntArray,
    vararg segments: Triple<String, Char, Int>
): Array<String> {
    val result = arrayOfNulls<String>(count)
    var index = 0
    for ((data, firstLength, key) in segments) {
        var chunkLength = firstLength.code
        var position = -1
        while (true) {
            // The first chunk's length comes from the segment and has no prefix in the data. After
            // each chunk, position lands on the next length character, and this increment skips
            // it. With a first length of 3, the next chunk starts at index 4.
            position++
            val chars = data.substring(position, position + chunkLength).toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor singleCharMask).toChar()
            }
            for (k in chars.indices) {
                chars[k] = (chars[k].code xor (key xor mask[k % 7])).toChar()
            }
            result[index++] = String(chars).intern()
            position += chunkLength
            if (position >= data.length) {
                break
            }
            chunkLength = data[position].code
        }
    }
    @Suppress("UNCHECKED_CAST")
    return result as Array<String>
}

class DateRange(
    private var startDate: LocalDate,
    private var endDate: LocalDate,
    private var enabled: Boolean
) {
    override fun toString(): String {
        return STRINGS[0] + startDate + STRINGS[2] + endDate + STRINGS[1] + enabled + ""
    }

    /**
     * The fields are folded base-31, with enabled counting as 1 or 0. For example, start hash 1
     * and end hash 2 with enabled true give (31+2)*31+1 = 1024.
     */
    override fun hashCode(): Int {
        return ((31 * startDate.hashCode() + endDate.hashCode()) * 31 + if (enabled) 1 else 0)
    }

    override fun equals(other: Any?): Boolean {
        if (this !== other) {
            if (other is DateRange) {
                val m = other
                if (startDate == m.startDate && endDate == m.endDate && enabled == m.enabled) {
                    return true
                }
            }
            return false
        }
        return true
    }
}
