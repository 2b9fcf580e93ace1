/*
 * Models an optional release note made of an HTML body and a Link, and both default to null.
 * ReleaseNoteSerializer.deserialize builds instances through the secondary constructor, which
 * keeps a field only if its bit in seen1 is set. serialize hands them to the companion's write.
 * write skips null fields unless the encoder asks for them. toString, hashCode and equals all
 * treat a null field as a value.
 */
package com.jetbrains.toolbox.model

import c.b.Ia
import c.b.Ib
import c.b.b.Im
import c.b.c.IX
import c.b.d.J5
import c.b.d.J7

@Ib
class ReleaseNote(
    @Ia("full_html") val html: String? = null,
    val link: Link? = null
) {
    // Used by the serializer; the bits of seen1 mark which fields were decoded.
    constructor(seen1: Int, html: String?, link: Link?, serializationConstructorMarker: J5?) : this(
        if ((seen1 and 1) != 0) html else null,
        if ((seen1 and 2) != 0) link else null
    )

    public companion object {
        private val strings: Array<String> = buildStrings()

        @JvmStatic
        fun write(from: ReleaseNote, enc: IX, to: Im) {
            // A non-null html is always written. A null one is written only when enc.a(to, 0)
            // returns true. In both cases the element serializer is J7.
            if (from.html != null || enc.a(to, 0)) {
                enc.b(to, 0, J7, from.html)
            }
            if (from.link != null || enc.a(to, 1)) {
                // link is element 1, which matches bit 2 in seen1, and it is written through
                // LinkSerializer.
                enc.b(to, 1, LinkSerializer, from.link)
            }
        }

        // Decodes the string table: two blocks of length-prefixed chunks, each block with its own key.
        private fun buildStrings(): Array<String> {
            // Five slots, one per chunk across both blocks. toString reads entries 3 and 2.
            val result = arrayOfNulls<String>(5)
            var count = 0
            var encoded = ""
            var key = 2
            var chunkLength = 6
            var index = -1
            var lastBlock = false
            while (true) {
                index++
                result[count++] = decode(key, toChars(encoded.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < encoded.length) {
                    // The character after each chunk gives the next chunk's length by its code
                    // value.
                    chunkLength = encoded[index].code
                } else if (lastBlock) {
                    break
                } else {
                    // Starts the second block with key 122 and a first length of 18. lastBlock
                    // ends the loop when this block runs out.
                    encoded = ""
                    key = 122
                    chunkLength = 18
                    index = -1
                    lastBlock = true
                }
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun toChars(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                // Only one-character chunks get this extra xor.
                chars[0] = (chars[0].code xor 0x19).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 45
                    1 -> 61
                    2 -> 30
                    3 -> 116
                    4 -> 43
                    5 -> 81
                    else -> 25
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interned, so equal decoded strings are the same instance.
            return String(chars).intern()
        }
    }

    /**
     * String concatenation prints a null html or link as "null".
     */
    override fun toString() = strings[3] + html + strings[2] + link + ""

    /**
     * A null field hashes as 0, which matches equals treating two nulls as equal.
     */
    override fun hashCode() = (html?.hashCode() ?: 0) * 31 + (link?.hashCode() ?: 0)

    override fun equals(other: Any?) = this === other || (other is ReleaseNote && this.html == other.html && this.link == other.link)
}
