/*
 * Wraps an fR record and reads two values from it by key: an integer count and a text label, with
 * the keys taken from a string table built once when the class loads. Positivity and ordering both
 * come from the count, read again on every access, while equality and the hash depend only on the
 * wrapped info.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class Capacity(val info: fR) {
    companion object {
        private val strings = decodeStrings()

        // Decodes the encrypted string table: two blocks of chunks, each later chunk prefixed by its length
        private fun decodeStrings(): Array<String> {
            // Four slots are filled in order across both blocks, so the chunks in the two blocks
            // must add up to exactly four.
            val table = Array(4) { "" }
            var index = 0
            for ((data, firstLength, key) in listOf(Triple("", 77, 123), Triple("", 4, 111))) {
                var length = firstLength
                var pos = 0
                while (true) {
                    table[index++] = decrypt(key, unmask(data.substring(pos, pos + length)))
                    pos += length
                    if (pos >= data.length) break
                    // The character after a chunk gives the next chunk's length as its code: with
                    // the first length 77, the character at 77 with code 5 makes the next chunk
                    // run from 78 to 82.
                    length = data[pos].code
                    pos++
                }
            }
            return table
        }

        private fun unmask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                // A chunk of one character gets an extra XOR before decrypt runs.
                chars[0] = (chars[0].code xor 0x7c).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 123
                    1 -> 79
                    2 -> 70
                    3 -> 98
                    4 -> 44
                    5 -> 82
                    else -> 124
                }
                // Each character is XORed with the key combined with one of seven masks, chosen by
                // its position modulo 7.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    val isPositive get() = count > 0

    /**
     * Compares the counts only, so two instances with equal counts are not less than each other in
     * either order.
     */
    fun isLessThan(other: Capacity) = count < other.count

    /**
     * Reads from info each time it is called, so the result follows any later change to info.
     */
    val count get() = info.a(strings[1]).asInt()

    val label get() = info.a(strings[3]).asString()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (javaClass != other?.javaClass) return false

        if (info != (other as Capacity).info) return false

        return true
    }

    override fun hashCode(): Int = info.hashCode()
}
