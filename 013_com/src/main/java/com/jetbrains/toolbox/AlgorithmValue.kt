/*
 * Pairs an algorithm name with a value. The data class compares instances by both fields, and its
 * text form wraps them in pieces from a string table that the companion builds once.
 */
package com.jetbrains.toolbox

data class AlgorithmValue(
        val algorithm: String,
        val value: String
) {
    override fun toString(): String {
        // Table entries 2 and 3 go in front of the algorithm and the value.
        return strings[2] + algorithm + strings[3] + value + ""
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Decodes the class's encoded string table, stored as two blocks of length-prefixed chunks.
        private fun decodeStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(4)
            var count = 0
            var data = ""
            var chunkLength = '\u0005'.code
            var key = 107
            // Starting at -1 lets the pos++ at the loop top land on 0 at first and step past each
            // length character afterwards; the first chunk of each block takes its length from the
            // value set before it (5, then 18).
            var pos = -1
            var lastBlock = false
            while (true) {
                pos++
                decoded[count++] = decode(key, toChars(data.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos < data.length) {
                    chunkLength = data[pos].code
                    continue
                }
                if (lastBlock) {
                    break
                }
                lastBlock = true
                data = ""
                chunkLength = '\u0012'.code
                key = 42
                pos = -1
            }
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xb).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 6
                    1 -> 1
                    2 -> 123
                    3 -> 8
                    4 -> 38
                    5 -> 30
                    else -> 11
                }
                // Each char is XORed with the key combined with a mask that cycles over seven
                // slots. For key 107 at index 0 that is 107 xor 6 = 109.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
