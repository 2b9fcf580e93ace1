/*
 * Writes one collection as a JSON array under a single fixed field name into the fR writer it is
 * invoked with; ItemMapWriter builds one from the values of its sorted map.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

internal class ValuesJsonWriter(private val values: Collection<Any?>) : (fR) -> Unit {

    override fun invoke(p1: fR) = writeValues(p1)

    fun writeValues(r: fR) {
        // The array's elements follow the collection's own iteration order.
        r.a(strings[0], jsonArray(values))
    }

    private companion object {
        // Length-prefixed encoded string table, decoded once at class initialisation.
        @Suppress("UNCHECKED_CAST")
        private val strings = ""
            .let { extractString ->
                val result = arrayOfNulls<String>(2)
                var idx = 0
                val length = extractString.length
                // The first entry is 6 characters long; each later entry is preceded by one
                // character whose code is its length.
                var size = 0x06
                var pos = -1
                while (true) {
                    // pos++ skips that length character, and at the start it moves pos from -1 to
                    // 0, so with size 6 the first entry is characters 0 to 5 and the next length
                    // is read at index 6.
                    pos++
                    result[idx++] = decode(26, toMaskedChars(extractString.substring(pos, pos + size)))
                    pos += size
                    if (pos >= length) break
                    size = extractString[pos].toInt()
                }
                result as Array<String>
            }

        private fun toMaskedChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) chars[0] = (chars[0].toInt() xor 0x13).toChar()
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // Each character is XORed with key xor a mask chosen by its index mod 7, so the
                // masks repeat every seven characters.
                val mask = when (index % 7) {
                    0 -> 89
                    1 -> 5
                    2 -> 77
                    3 -> 38
                    4 -> 40
                    5 -> 63
                    else -> 19
                }
                chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
            }
            return chars.concatToString().intern()
        }
    }
}
