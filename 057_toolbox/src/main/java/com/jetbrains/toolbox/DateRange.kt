/*
 * Holds two dates and an active flag as a value type: equality, hash and text form all use the
 * same three fields, and the text labels come from a table filled once at class load.
 */
package com.jetbrains.toolbox

import java.time.LocalDate

class DateRange(
    private var startDate: LocalDate,
    private var endDate: LocalDate,
    private var active: Boolean
) {

    override fun toString() = strings[1] + startDate + strings[2] + endDate + strings[0] + active + ""

    /**
     * Combines the three fields with the usual 31 multiplier, so start hash 2, end hash 5 and
     * active true give (2*31+5)*31+1 = 2078.
     */
    override fun hashCode() = startDate.hashCode().let { it * 31 + endDate.hashCode() }.let { it * 31 + if (active) 1 else 0 }

    override fun equals(other: Any?) = if (this === other) true
    else if (other is DateRange) {
        if (startDate != other.startDate) false
        else if (endDate != other.endDate) false
        else active == other.active
    } else false

    companion object {
        /**
         * Filled by a single unpack call; toString reads entries 0 to 2.
         */
        private val strings: Array<String> = mutableListOf<String>().also {
            unpack("", 12, 120, it)
        }.toTypedArray()

        /** Decodes length-prefixed, XOR-scrambled string constants from [blob] and appends them to [into]. */
        private fun unpack(blob: String, firstLength: Int, key: Int, into: MutableList<String>) {
            val table = intArrayOf(124, 108, 38, 25, 105, 125, 61)
            var length = firstLength
            var index = 0
            while (true) {
                val chars = blob.substring(index, index + length).toCharArray()
                if (chars.size < 2) chars[0] = (chars[0].code xor 0x3d).toChar()
                for (n in chars.indices) chars[n] = (chars[n].code xor (key xor table[n % 7])).toChar()
                into.add(String(chars).intern())
                index += length
                if (index >= blob.length) return
                // Each later chunk's length is read from the char just before it, and index then
                // steps past that char.
                length = blob[index].code
                index++
            }
        }
    }
}
