/*
 * Holds two required strings and links them to a field-by-field encoding path. The companion's
 * write passes each value, with its element index, to an IX object. The secondary constructor
 * rebuilds an instance from a bit mask of which fields were read. The messages for its
 * missing-field errors come from a table that decodeStrings fills once, when the companion loads.
 */
package com.jetbrains.toolbox.model

import c.b.Ib
import c.b.b.Im
import c.b.bn
import c.b.c.IX
import c.b.d.J5

@Ib
data class NamedPair (val first: String, val second: String) {

    @Deprecated(
        message = "This synthesized declaration should not be used directly",
        replaceWith = ReplaceWith("")
    )
    /**
     * Bit 1 of seen1 marks first as present and bit 2 marks second, and a clear bit throws bn with
     * a table entry; seen1 = 2 fails on first, while seen1 = 3 passes both checks.
     */
    constructor(seen1: Int, first: String?, second: String?, serializationConstructorMarker: J5?) : this(
        if ((seen1 and 1) == 0) throw bn(strings[6]) else first!!,
        if ((seen1 and 2) == 0) throw bn(strings[2]) else second!!
    )

    companion object {
        private val strings: Array<String> = decodeStrings()

        @JvmStatic
        fun write(r: NamedPair, ix: IX, im: Im) {
            // Indexes 0 and 1 must match the element order that NamedPairSerializer's descriptor
            // and reader use for first and second.
            ix.a(im, 0, r.first)
            ix.a(im, 1, r.second)
        }

        // Decodes the string table from two sources made of length-prefixed chunks
        private fun decodeStrings(): Array<String> {
            val table = arrayOfNulls<String>(7)
            var count = 0
            var source = ""
            var length = source.length
            var chunkLength = 6
            var position = -1
            var key = 51
            var secondSource = false
            while (true) {
                // Steps past the length character read on the previous pass; from -1 it lands on
                // 0, so the first chunk has no prefix and uses the preset chunkLength.
                position++
                table[count++] = decode(key, toChars(source.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < length) {
                    // The character's code itself is the next chunk's length, so a character with
                    // code 5 makes the next chunk five characters long.
                    chunkLength = source[position].code
                    continue
                }
                // Stops once the second source is used up, leaving entries in source order with
                // the first source's entries first.
                if (secondSource) break
                source = ""
                length = source.length
                chunkLength = 10
                position = -1
                key = 103
                secondSource = true
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Only one-character chunks get this extra XOR before decode.
                chars[0] = (chars[0].code xor 0x13).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 1
                    1 -> 115
                    2 -> 102
                    3 -> 6
                    4 -> 15
                    5 -> 127
                    else -> 19
                }
                // The key is XORed with a mask picked by i % 7; with key 51, index 0 uses 51 xor 1
                // = 50 and index 8 uses 51 xor 115 = 64.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
