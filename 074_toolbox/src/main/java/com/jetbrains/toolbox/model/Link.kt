/*
 * Models a link as a label and a URL, both required and non-null. The companion's write emits them
 * as elements 0 and 1, and the secondary constructor rebuilds a Link from decoded values, using
 * the seen1 bits to check that both arrived. The strings table is decoded once, when the companion
 * is initialised. Its entries supply the error messages for missing fields and the text of
 * toString.
 */
package com.jetbrains.toolbox.model

import c.b.Ib
import c.b.b.Im
import c.b.bn
import c.b.c.IX
import c.b.d.J5

@Ib
class Link(val label: String, val url: String) {
    // Used by the serializer; both fields are required, a missing one fails with bn.
    constructor(seen1: Int, label: String?, url: String?, serializationConstructorMarker: J5?) : this(
        if ((seen1 and 1) == 0) throw bn(strings[1]) else label as String,
        if ((seen1 and 2) == 0) throw bn(strings[3]) else url as String
    )

    public companion object {
        // Holds seven entries. Indexes 1 and 3 name the missing-field errors, and indexes 0 and 2
        // frame toString.
        private val strings: Array<String> = buildStrings()

        @JvmStatic
        fun write(from: Link, enc: IX, to: Im) {
            // Element indexes 0 and 1 match bits 1 and 2, which the secondary constructor checks
            // in seen1.
            enc.a(to, 0, from.label)
            enc.a(to, 1, from.url)
        }

        // Decodes the string table: two blocks of length-prefixed chunks, each block with its own key.
        private fun buildStrings(): Array<String> {
            // The size must equal the number of chunks across both blocks, because each chunk
            // fills the next slot through count++.
            val result = arrayOfNulls<String>(7)
            var count = 0
            var encoded = ""
            var key = 78
            var chunkLength = 7
            var index = -1
            var lastBlock = false
            while (true) {
                // index starts at -1, so the first chunk begins at 0. After that, this step skips
                // the length character that follows each chunk.
                index++
                result[count++] = decode(key, toChars(encoded.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < encoded.length) {
                    // The character after a chunk gives the next chunk's length as its code value,
                    // so a character with code 5 means the next five characters.
                    chunkLength = encoded[index].code
                } else if (lastBlock) {
                    break
                } else {
                    // Switches to the second block with its own key and first length. lastBlock
                    // makes the loop stop once this block is used up.
                    encoded = ""
                    key = 45
                    chunkLength = 6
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
                // A one-character chunk gets an extra xor before decode applies the per-position
                // mask.
                chars[0] = (chars[0].code xor 0x7c).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every seven characters, and each character is xored with key
                // xor mask. With key 78, the first character of a chunk is xored with 78 xor 16 =
                // 94.
                val mask = when (i % 7) {
                    0 -> 16
                    1 -> 127
                    2 -> 11
                    3 -> 75
                    4 -> 75
                    5 -> 108
                    else -> 124
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // intern returns the pooled instance, so equal decoded strings share one object.
            return String(chars).intern()
        }
    }

    override fun toString() = strings[2] + label + strings[0] + url + ""

    /**
     * Uses the same two fields as equals, so equal links hash alike.
     */
    override fun hashCode() = label.hashCode() * 31 + url.hashCode()

    override fun equals(other: Any?) = this === other || (other is Link && this.label == other.label && this.url == other.url)
}
