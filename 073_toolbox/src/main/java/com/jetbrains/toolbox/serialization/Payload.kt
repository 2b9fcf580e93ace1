/*
 * Payload is a data holder of an optional label and an optional TextPair link, and it carries its
 * own field-writing routine for PayloadSerializer3. The serializer opens a structure, calls
 * write$Self to emit the fields by index (0 for label, 1 for link), and then closes the structure.
 * The companion builds a string table once, when the class loads, and toString reads from that
 * table. equals and hashCode are written by hand over the same two fields, so two payloads with
 * equal label and link are interchangeable as map keys.
 */
package com.jetbrains.toolbox.serialization

import c.b.FA
import c.b.Fz
import c.b.b.FL
import c.b.c.Gl
import c.b.d.Hv

@FA
data class Payload(@Fz("full_html") private val label: String? = null, private val link: TextPair? = null) {
    companion object {
        private val strings = buildStrings()

        // The string table is stored in two length-prefixed parts, each decoded with its own key
        private fun buildStrings(): Array<String> {
            val strings = arrayOfNulls<String>(5)
            var index = 0
            var off = -1
            var str = ""
            var key = 15
            var n = str.length
            var len = 18
            var lastPart = false
            do {
                // Parsing starts with off at -1, so the first slice covers chars 0 until 18 and
                // off then becomes 18; if that is still inside the part, the char code at 18 gives
                // the next length, and the next slice starts at 19.
                val s = str.substring(++off, off + len)
                strings[index++] = decodeString(key, toXorChars(s))
                off += len
                if (off < n) {
                    len = str[off].code
                    continue
                }
                if (lastPart) break
                str = ""
                n = str.length
                key = 127
                len = 7
                off = -1
                lastPart = true
            } while (true)
            // The two parts together must hold no more than five entries, or the index write
            // throws; slots that are never filled stay null despite the cast.
            return strings as Array<String>
        }

        @JvmStatic
        fun `write$Self`(self: Payload, output: Gl, serialDesc: FL) {
            // A field is written when it is non-null, or when output.a reports true for that
            // element index; otherwise the element is left out of the encoded form.
            if (self.label != null || output.a(serialDesc, 0)) {
                output.b(serialDesc, 0, Hv.b, self.label)
            }
            if (self.link != null || output.a(serialDesc, 1)) {
                output.b(serialDesc, 1, TextPairSerializer, self.link)
            }
        }

        private fun toXorChars(str: String): CharArray {
            val charArray = str.toCharArray()
            if (charArray.size >= 2) return charArray
            charArray[0] = (charArray[0].toInt() xor 59).toChar()
            return charArray
        }

        private fun decodeString(seed: Int, charArray: CharArray): String {
            for (i in charArray.indices) {
                val mask = when (i % 7) {
                    0 -> 75
                    1 -> 12
                    2 -> 13
                    3 -> 61
                    4 -> 74
                    5 -> 36
                    else -> 59
                }
                charArray[i] = (charArray[i].toInt() xor (seed xor mask)).toChar()
            }
            return (String(charArray)).intern()
        }

    }

    /**
     * Entries 0 and 3 of the table surround the label in the text; a null label or link prints as
     * "null".
     */
    override fun toString() = "${strings[0]}$label${strings[3]}$link${""}"
    override fun hashCode(): Int {
        // Null fields contribute 0, which matches equals treating two nulls as equal.
        var result = label?.hashCode() ?: 0
        result = 31 * result + (link?.hashCode() ?: 0)
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Payload) return false
        if (label != other.label || link != other.link) return false
        return true
    }
}
