/*
 * Turns a string into a Value: text that parses as an integer becomes a NumericVersionPart, and
 * any other text is matched without regard to case against a table of 17 strings, giving a
 * TextVersionPart that holds another entry of that table. The table is filled once by the
 * companion's init block, which cuts two source strings into length-prefixed chunks and
 * XOR-decodes each one into the next slot.
 */
package com.jetbrains.toolbox

class ValueParser private constructor() {

    /**
     * The integer check runs first, and the when takes the first branch that matches.
     */
    fun parse(s: String): Value = s.toIntOrNull()?.let { NumericVersionPart(it) } ?: when {
        s.equals(strings[10], ignoreCase = true) -> TextVersionPart(strings[7])
        s.equals(strings[11], ignoreCase = true) -> TextVersionPart(strings[13])
        s.equals("", ignoreCase = true) -> TextVersionPart(strings[16])
        s.equals(strings[15], ignoreCase = true) -> TextVersionPart(strings[5])
        s.equals(strings[1], ignoreCase = true) -> TextVersionPart(strings[4])
        s.equals(strings[3], ignoreCase = true) -> TextVersionPart(strings[0])
        // Three different inputs give the same result.
        s.equals(strings[8], ignoreCase = true) ||
                s.equals(strings[2], ignoreCase = true) ||
                s.equals(strings[12], ignoreCase = true) -> TextVersionPart(strings[14])
        else -> TextVersionPart(strings[6])
    }

    companion object {
        // XORs each char with the key and a position-dependent mask
        private fun decode(i: Int, source: CharArray): String {
            for (pos in source.indices) {
                val ck = when (pos % 7) {
                    0 -> 40
                    1 -> 55
                    2 -> 90
                    3 -> 30
                    4 -> 24
                    5 -> 87
                    else -> 127
                }
                // The mask repeats every 7 positions; for example, position 0 with key 54 uses 54
                // xor 40 = 30.
                source[pos] = (source[pos].code xor (i xor ck)).toChar()
            }
            // Interning lets equal decoded entries share one instance.
            return String(source).intern()
        }

        private fun prepareChars(s: String): CharArray {
            val result = s.toCharArray()
            // Only one-character chunks get an extra xor with 127 before decoding.
            return if (result.size < 2) {
                result[0] = (result[0].code xor 127).toChar()
                result
            } else {
                result
            }
        }

        /**
         * Filled in order by init, one slot per chunk.
         */
        private val strings = Array(17) { "" }

        init {
            var i = 0
            var s = ""
            var length = s.length
            var c = 7
            // Starting at -1 makes the first chunk begin at index 0; after a chunk, j points at
            // the next length character, which the following j++ skips.
            var j = -1
            var key = 54
            var secondTable = false
            while (true) {
                j++
                val value = s.substring(j, j + c)
                strings[i++] = decode(key, prepareChars(value))
                j += c
                if (j < length) {
                    // each chunk is prefixed by its length
                    c = s[j].code
                    continue
                }
                if (secondTable) break
                // continue with the second table, which uses another key
                secondTable = true
                s = ""
                length = s.length
                c = 3
                j = -1
                key = 18
            }
        }
    }
}
