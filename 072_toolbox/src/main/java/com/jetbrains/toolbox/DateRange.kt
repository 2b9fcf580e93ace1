/*
 * Holds an optional start date, an optional end date and an active flag, and gives them
 * value-based toString, hashCode and equals. The three fields are private and nothing here assigns
 * them, so each instance keeps both dates null and the flag false. The companion builds a
 * three-entry string table once, when the class loads, and toString places the fields between
 * those entries.
 */
package com.jetbrains.toolbox

import java.time.LocalDate

class DateRange {
    private var startDate: LocalDate? = null

    private var endDate: LocalDate? = null

    private var active = false

    override fun toString(): String {
        // The entries are read in the order 0, 2, 1, so an entry's index does not match where it
        // appears in the output.
        return "${strings[0]}${startDate}${strings[2]}${endDate}${strings[1]}${active}"
    }

    override fun hashCode(): Int {
        // Computes ((start * 31) + end) * 31 + flag, with 0 for a null date and 1 or 0 for the
        // flag. For example, two null dates with active true hash to 1. Instances that equals
        // accepts have equal hashes because both use the same three fields.
        var result = startDate?.hashCode() ?: 0
        result = result * 31 + (endDate?.hashCode() ?: 0)
        result = result * 31 + (if (active) 1 else 0)
        return result
    }

    override fun equals(other: Any?): Boolean {
        // Identity returns true at once. Otherwise only another DateRange whose dates compare
        // equal under == (two nulls count as equal) and whose flag is the same matches.
        if (this !== other) {
            if (other is DateRange) {
                if (startDate == other.startDate
                    && endDate == other.endDate
                    && active == other.active
                ) {
                    return true
                }
            }
            return false
        } else {
            return true
        }
    }

    companion object {
        private val strings: Array<String>

        init {
            // Each chunk's length is read from the character just after the previous chunk, and
            // the first length is preset to 18.
            val ss = Array<String>(3) { "" }
            var i = 0
            val s = ""
            val length = "".length
            var c = 18
            var i1 = -1
            while (true) {
                // i1 sits on a length character, so it steps past it before the substring; adding
                // c then skips the chunk, and the loop stops once i1 reaches the source length.
                i1++
                ss[i++] = decrypt(79, prepareChars(s.substring(i1, i1 + c)))
                i1 += c
                if (i1 >= length) {
                    break
                }
                c = s[i1].code
            }
            strings = ss
        }

        // Single-character entries get an extra xor before decoding
        private fun prepareChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x72).toChar()
            }
            return chars
        }

        // Decodes an obfuscated string with the given key and a 7-step mask
        private fun decrypt(key: Int, chars: CharArray): String {
            var index = 0
            while (index < chars.size) {
                val mask = when (index % 7) {
                    0 -> 95
                    1 -> 19
                    2 -> 37
                    3 -> 114
                    4 -> 113
                    5 -> 35
                    else -> 114
                }
                // Each character is xored with key xor the mask picked by index mod 7. With key
                // 79, the first character uses 79 xor 95 = 16.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
                index++
            }
            // Interning makes each decoded entry the shared canonical String instance.
            return String(chars).intern()
        }
    }
}
