/*
 * Carries a string and a required flag that a serializer reads and writes by field index, with
 * fullHtml as 0 and required as 1. The only constructor takes seen bits, so every instance comes
 * from code that recorded which fields were read. A missing bit throws with a message from a
 * companion string table built at class initialization.
 */
package com.jetbrains.toolbox.model

import c.b.Gr
import c.b.Gs
import c.b.b.GD
import c.b.bn
import c.b.c.Hd
import c.b.d.Il

@Gs
class FormField {
    @Gr("full_html")
    val fullHtml: String

    @Gr("is_required")
    val required: Boolean

    // Used by the serializer; each bit of seen1 marks a decoded field.
    constructor(seen1: Int, fullHtml: String?, required: Boolean, serializationConstructorMarker: Il?) {
        // Bit 1 guards fullHtml and bit 2 guards required. For example, seen1 = 1 sets fullHtml
        // and then throws at the second check.
        if ((seen1 and 1) == 0) throw bn(strings[5])
        // Throws if the bit was set but the argument is null.
        this.fullHtml = fullHtml!!
        if ((seen1 and 2) == 0) throw bn(strings[6])
        this.required = required
    }

    companion object FormFieldCompanion {
        private val strings: Array<String> = decodeStrings()

        @JvmStatic
        fun write(self: FormField, output: Hd, descriptor: GD) {
            // This index order must match the order in which the serializer reads fields.
            output.a(descriptor, 0, self.fullHtml)
            output.a(descriptor, 1, self.required)
        }

        // The string table is stored encrypted in two parts; in each part every chunk
        // after the first is preceded by a char holding its length.
        private fun decodeStrings(): Array<String> {
            val strings = Array(7) { "" }
            var count = 0
            val parts = arrayOf("", "")
            // Part 0's first chunk is 10 chars and uses key 95. Part 1's first chunk is 9 chars
            // and uses key 104.
            val firstLengths = intArrayOf(10, 9)
            val keys = intArrayOf(95, 104)
            for (part in parts.indices) {
                val data = parts[part]
                var offset = 0
                var chunkLength = firstLengths[part]
                while (true) {
                    strings[count++] = decode(keys[part], unmask(data.substring(offset, offset + chunkLength)))
                    offset += chunkLength
                    if (offset >= data.length) break
                    // A chunk's length is held in one char, so no chunk after the first can exceed
                    // 65535 chars.
                    chunkLength = data[offset].code
                    offset++
                }
            }
            return strings
        }

        private fun unmask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // Only one-char chunks get the extra XOR with 0x21.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x21).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // Index 8 maps to 8 % 7 = 1, so the mix is 47.
                val mix = when (index % 7) {
                    0 -> 127
                    1 -> 47
                    2 -> 68
                    3 -> 25
                    4 -> 67
                    5 -> 116
                    else -> 33
                }
                chars[index] = (chars[index].code xor (key xor mix)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * Prints table entries 2 and 4 as labels before the two fields.
     */
    override fun toString() = "${strings[2]}${fullHtml}${strings[4]}${required}"

    /**
     * required adds 1 or 0. Two instances with equal fullHtml and opposite flags therefore hash
     * exactly one apart.
     */
    override fun hashCode() = fullHtml.hashCode() * 31 + (if (required) 1 else 0)
    override fun equals(other: Any?) = this === other || (
            other is FormField &&
                    fullHtml == other.fullHtml &&
                    required == other.required)
}
