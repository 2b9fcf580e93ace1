/*
 * Holds an optional start date, an optional end date and an active flag, and gives them value
 * semantics: equals and hashCode use all three fields, and toString places them between three
 * labels. The labels are decoded once, when the class loads, by the companion's init. That init
 * walks a string of length-prefixed chunks and XOR-decodes each chunk into the label array.
 * toString reads the labels in reverse order, starting with labels[2].
 */
package com.jetbrains.toolbox

import java.time.LocalDate

class LicensePeriod {
    private var startDate: LocalDate? = null
    private var endDate: LocalDate? = null
    private var active = false

    /**
     * A null date prints as the text "null"; the trailing empty string adds nothing to the result.
     */
    override fun toString() = labels[2] + startDate + labels[1] + endDate + labels[0] + active + ""
    override fun hashCode(): Int {
        // Folds the fields with multiplier 31: a null date counts as 0 and active adds 1, so two
        // null dates with active true give 31*(31*0+0)+1 = 1.
        return 31 * (31 * (startDate?.hashCode() ?: 0) + (endDate?.hashCode() ?: 0)) + if (active) 1 else 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        return other is LicensePeriod
            && (startDate == other.startDate)
            && (endDate == other.endDate)
            && (active == other.active)
    }

    companion object {
        private val labels: Array<String>

        init {
            val decoded = arrayOfNulls<String>(3)
            var count = 0
            val encoded = ""
            val length = encoded.length
            // Each chunk is preceded by its length as a char; the first length is fixed.
            var chunkLength = '\u000c'.code
            // Starting at -1 makes the first increment land on 0; on later passes the increment
            // steps past the length char read at the previous offset.
            var offset = -1
            while (true) {
                offset++
                decoded[count++] = decode(33, toChars(encoded.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= length) {
                    break
                }
                chunkLength = encoded[offset].code
            }
            @Suppress("UNCHECKED_CAST")
            labels = decoded as Array<String>
        }

        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                // A one-char chunk gets an extra XOR with 0x15 before the keyed decode.
                chars[0] = (chars[0].code xor 0x15).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every 7 chars and is combined with the key, so with key 33 char
                // 0 is XORed with 33 xor 10 = 43.
                val mask = when (index % 7) {
                    0 -> 10
                    1 -> 75
                    2 -> 38
                    3 -> 111
                    4 -> 117
                    5 -> 3
                    else -> 21
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // intern returns the pooled instance for equal text.
            return String(chars).intern()
        }
    }
}
