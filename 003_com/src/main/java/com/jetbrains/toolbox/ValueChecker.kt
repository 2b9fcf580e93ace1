/*
 * Tests a string for equality with the first entry of a companion string table, which the
 * companion init decodes once. SessionManager2 uses one shared instance to accept or reject token
 * values.
 */
package com.jetbrains.toolbox

class ValueChecker internal constructor() {
    /**
     * Uses plain String equality, so only an exact, case-sensitive match passes.
     */
    fun matches(value: String): Boolean {
        return value == strings[0]
    }

    companion object {
        private val strings: Array<String>

        init {
            // Decodes the string table.
            val decoded = Array(2) { "" }
            var count = 0
            val data = ""
            val dataLength = data.length
            // The first chunk has seven chars, and each later chunk length is read from the char
            // following the previous chunk.
            var chunkLength = 7
            var pos = -1
            while (true) {
                pos++
                decoded[count++] = decodeString(23, toXorChars(data.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos >= dataLength) break
                chunkLength = data[pos].code
            }
            strings = decoded
        }

        /**
         * Each char is XORed with i XOR a key that cycles every seven positions, and the result is
         * interned so equal decoded strings share one instance.
         */
        private fun decodeString(i: Int, c: CharArray): String {
            for (pos in c.indices) {
                val key = when (pos % 7) {
                    0 -> 0x72
                    1 -> 0x13
                    2 -> 0x2e
                    3 -> 0x0e
                    4 -> 0x4e
                    5 -> 0x44
                    else -> 0x29
                }
                c[pos] = (c[pos].code xor (i xor key)).toChar()
            }
            return String(c).intern()
        }

        private fun toXorChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x29).toChar()
            }
            return cs
        }
    }
}
