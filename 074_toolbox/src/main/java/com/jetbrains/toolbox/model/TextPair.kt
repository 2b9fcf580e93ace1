/*
 * Holds a title and an optional subtitle, with equality, hashing and text form all based on both.
 * Besides the public constructors, a mask-driven constructor accepts both fields plus a bit mask
 * saying which were present, and the companion's write emits them as elements 0 and 1.
 * TextPairSerializer drives both paths, calling write when encoding and the mask constructor when
 * decoding. The companion decodes its own string table, used only by toString.
 */
package com.jetbrains.toolbox.model

import c.b.Ib
import c.b.b.Im
import c.b.c.IX
import c.b.d.J5
import c.b.d.J7

@Ib
class TextPair {
    val title: String
    val subtitle: String?

    constructor(title: String = "", subtitle: String? = null) {
        this.title = title
        this.subtitle = subtitle
    }

    constructor() : this("", null)

    @Deprecated(
        message = "This synthesized declaration should not be used directly",
        replaceWith = ReplaceWith(expression = ""),
        level = DeprecationLevel.HIDDEN,
    )
    /**
     * Bit 1 of seen1 marks the title as present and bit 2 the subtitle. A missing bit, or a null
     * result from Guards.current(), leaves the default "" or null. For example, seen1 = 1 with a
     * non-null guard keeps the title and sets subtitle to null, while seen1 = Int.MAX_VALUE keeps
     * both.
     */
    constructor(seen1: Int, title: String?, subtitle: String?, serializationConstructorMarker: J5?) {
        val guards = Guards.current()
        // Requires title to be non-null when bit 1 is set, since the cast throws otherwise.
        this.title = if ((seen1 and 1) != 0 && guards != null) title as String else ""
        this.subtitle = if ((seen1 and 2) != 0 && guards != null) subtitle else null
    }

    /**
     * Joins two decoded prefixes with the fields, and a null subtitle is printed as the text null.
     */
    override fun toString(): String =
        strings[2] +
                title +
                strings[0] +
                subtitle +
                ""

    override fun hashCode(): Int {
        var result = title.hashCode()
        // Uses the 31-multiplier combination with a null subtitle contributing 0, which stays
        // consistent with equals comparing both fields.
        result = 31 * result + (subtitle?.hashCode() ?: 0)
        return result
    }

    override fun equals(other: Any?): Boolean =
        this === other ||
                other is TextPair &&
                title == other.title &&
                subtitle == other.subtitle

    companion object {

        private val strings: Array<String> = decodeAll()

        // Default values are only written when the encoder asks for them
        @JvmStatic
        fun write(value: TextPair, output: IX, serialDesc: Im) {
            // A title equal to the default "" is skipped unless output.a(serialDesc, 0) returns
            // true, so TextPair() writes nothing when both checks are false.
            if (value.title != "" || output.a(serialDesc, 0)) {
                output.a(serialDesc, 0, value.title)
            }
            if (value.subtitle != null || output.a(serialDesc, 1)) {
                // Unlike the title, the subtitle is written through output.b with J7.b passed as
                // its element serializer.
                output.b(serialDesc, 1, J7.b, value.subtitle)
            }
        }

        // Decodes the string table, stored as two blocks of length-prefixed chunks
        private fun decodeAll(): Array<String> {
            val result = arrayOfNulls<String>(6)
            var count = 0
            var segment = ""
            var length = segment.length
            var chunk = 5
            var key = 107
            var index = -1
            var lastSegment = false
            // Uses the same two-block chunk walk as the serializers: the first block starts with
            // length 5 and key 107, the second with length 6 and key 100, filling six slots.
            while (true) {
                index++
                result[count++] = decodeString(key, decodeChars(segment.substring(index, index + chunk)))
                index += chunk
                if (index < length) {
                    chunk = segment[index].code
                    continue
                }
                if (lastSegment) break
                segment = ""
                length = segment.length
                chunk = 6
                key = 100
                index = -1
                lastSegment = true
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun decodeChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Single-char chunks get an extra xor with 0x42.
                chars[0] = (chars[0].code xor 0x42).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // With key 107, position 0 is xored with 107 xor 29 = 118.
                val mask = when (i % 7) {
                    0 -> 29
                    1 -> 123
                    2 -> 74
                    3 -> 21
                    4 -> 42
                    5 -> 8
                    else -> 66
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
