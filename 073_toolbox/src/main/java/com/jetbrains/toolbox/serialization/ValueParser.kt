/*
 * ValueParser turns a raw string into a CapabilityValue. Text that parses as an Int becomes an
 * IntValue. Any other text is matched, ignoring case, against entries of a string table that the
 * companion builds once when the class loads, and it maps to a fixed StringValue from the same
 * table. Several spellings can share one result, and unmatched text falls back to a default entry,
 * so the original input text is never kept for a non-numeric value.
 */
package com.jetbrains.toolbox.serialization

class ValueParser {
    /**
     * toIntOrNull accepts an optional sign and decimal digits within Int range, so "42" and "-7"
     * become IntValue, while " 42", "3.5" or a number too large for Int fall through to the text
     * branches.
     */
    fun parse(str: String): CapabilityValue = str.toIntOrNull()?.let { IntValue(it) }
      ?: when {
          // The branches are checked top to bottom and the first match wins, so reordering them
          // changes results whenever two table entries compare equal ignoring case.
          str.equals(strings[7], ignoreCase = true) -> StringValue(strings[5])
          str.equals(strings[0], ignoreCase = true) -> StringValue(strings[12])
          str.equals("", ignoreCase = true) -> StringValue(strings[15])
          str.equals(strings[9], ignoreCase = true) -> StringValue(strings[2])
          str.equals(strings[1], ignoreCase = true) -> StringValue(strings[8])
          str.equals(strings[6], ignoreCase = true) -> StringValue(strings[13])
          // Three separate spellings all map to entry 11.
          str.equals(strings[16], ignoreCase = true) || str.equals(strings[4], ignoreCase = true) || str.equals(strings[14],
            ignoreCase = true) -> StringValue(strings[11])
          else -> StringValue(strings[10])
      }

    companion object {
        private val strings = buildStrings()

        // The string table is stored in two length-prefixed parts, each decoded with its own key
        private fun buildStrings(): Array<String> {
            val strings = arrayOfNulls<String>(17)
            var index = 0
            var off = -1
            var str = ""
            var key = 67
            var n = str.length
            var len = 3
            var lastPart = false
            do {
                val s = str.substring(++off, off + len)
                // This follows the same two-part layout as in Payload, with 17 slots; the first
                // part starts with key 67 and length 3, and the second with key 110 and length 7.
                strings[index++] = decodeString(key, toXorChars(s))
                off += len
                if (off < n) {
                    len = str[off].code
                    continue
                }
                if (lastPart) break
                str = ""
                n = str.length
                key = 110
                len = 7
                off = -1
                lastPart = true
            } while (true)
            return strings as Array<String>
        }

        private fun toXorChars(str: String): CharArray {
            val charArray = str.toCharArray()
            if (charArray.size >= 2) return charArray
            charArray[0] = (charArray[0].toInt() xor 99).toChar()
            return charArray
        }

        private fun decodeString(seed: Int, charArray: CharArray): String {
            for (i in charArray.indices) {
                val mask = when (i % 7) {
                    0 -> 92
                    1 -> 43
                    2 -> 108
                    3 -> 12
                    4 -> 119
                    5 -> 114
                    else -> 99
                }
                charArray[i] = (charArray[i].toInt() xor (seed xor mask)).toChar()
            }
            return (String(charArray)).intern()
        }

    }
}
