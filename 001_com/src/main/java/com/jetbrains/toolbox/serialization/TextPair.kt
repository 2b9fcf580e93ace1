/*
 * Holds a title and an optional subtitle, with value equality over both. The four-argument
 * constructor builds an instance from a seen bit mask: it takes each argument only when that
 * field's bit is set and AppDescriptor.getKey() is non-null, and otherwise uses the default.
 * writeSelf writes a field only when it differs from its default or when output.a(serialDesc,
 * index) returns true. The companion decodes six strings, two of which toString uses.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gj
import c.b.Gq
import c.b.b.GB
import c.b.c.Hb
import c.b.d.Ij
import c.b.d.Il
import kotlin.jvm.JvmStatic

/**
 * title defaults to the empty string and subtitle to null, and both writeSelf and the seen-mask
 * constructor rely on these defaults.
 */
@Gq
class TextPair (val title: String = "", val subtitle: String? = null): Any() {

    /**
     * Bit 1 of seen1 selects title and bit 2 selects subtitle; for example, seen1 = 1 with a key
     * keeps title and sets subtitle to null. title!! requires a non-null title whenever its bit is
     * set and a key exists.
     */
    constructor(seen1:Int, title: String?, subtitle: String?, serializationConstructorMarker: Ij?):this(
        if (seen1 and 1 != 0 && AppDescriptor.getKey() != null) title!! else "",
        if (seen1 and 2 != 0 && AppDescriptor.getKey() != null) subtitle else null)

    override fun toString():String {
        // Joins two decoded strings with the fields; a null subtitle prints as null.
        return "${strings[2]}$title${strings[4]}$subtitle"
    }

    override fun hashCode():Int {
        // Combines the two fields with factor 31, a null subtitle contributing 0, which keeps it
        // consistent with equals comparing the same fields.
        return 31 * title.hashCode() + (subtitle?.hashCode()?:0)
    }

    override fun equals(obj: Any?): Boolean {
        if (this !== obj) {
            if (obj !is TextPair || title != obj.title || subtitle != obj.subtitle) {
                return false
            }
            return true
        }
        return true
    }

    companion object {
        private val strings: Array<String>

        init {
            val decoded = arrayOfNulls<String>(6)
            var count = 0
            // Two encoded blocks of length-prefixed chunks, each masked with its own key
            for ((blob, firstLength, key) in listOf(Triple("", 6, 103), Triple("", 5, 66))) {
                var chunkLength = firstLength
                var offset = 0
                while (true) {
                    decoded[count++] = decodeChars(key, prepareChars(blob.substring(offset, offset + chunkLength)))
                    offset += chunkLength
                    if (offset >= blob.length) {
                        break
                    }
                    chunkLength = blob[offset].code
                    offset++
                }
            }
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
        }

        @JvmStatic
        fun writeSelf(self: TextPair, output: Hb, serialDesc: GB) {
            // An empty title is skipped unless output.a(serialDesc, 0) returns true; otherwise it
            // is written at index 0.
            if (self.title != "" || output.a(serialDesc, 0)) {
                output.a(serialDesc, 0, self.title)
            }
            // A null subtitle is skipped in the same way; when it is written, Il.b is passed with
            // it to output.b at index 1.
            if (self.subtitle != null || output.a(serialDesc, 1)) {
                output.b(serialDesc, 1, Il.b as Gj<String>, self.subtitle)
            }
        }

        private fun prepareChars(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // A one-char chunk gets an extra XOR with 0x56 first.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x56).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed with key xor the mask for its position modulo 7, and the results are
         * interned.
         */
        private fun decodeChars(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 50
                    1 -> 94
                    2 -> 8
                    3 -> 31
                    4 -> 5
                    5 -> 96
                    else -> 86
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
