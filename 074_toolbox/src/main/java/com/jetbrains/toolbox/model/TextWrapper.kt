/*
 * Wraps a single required string, with equality, hashing and text form taken from it alone. Unlike
 * TextPair, the mask constructor rejects input where the field was absent instead of defaulting
 * it. The companion's write always emits element 0, with no default check. The companion also
 * decodes a string table used by toString and for the absence error message.
 */
package com.jetbrains.toolbox.model

import c.b.Ib
import c.b.b.Im
import c.b.bn
import c.b.c.IX
import c.b.d.J5

@Ib
class TextWrapper {
    val value: String

    constructor(value: String) {
        this.value = value
    }

    @Deprecated(
        message = "This synthesized declaration should not be used directly",
        replaceWith = ReplaceWith(expression = ""),
        level = DeprecationLevel.HIDDEN,
    )
    constructor(seen1: Int, value: String?, serializationConstructorMarker: J5?) {
        // Bit 1 of seen1 marks the value as present, so seen1 = 0 throws bn with a decoded message
        // instead of producing an empty value.
        if ((seen1 and 1) == 0) {
            throw bn(strings[3])
        }
        // The cast throws if the bit is set but value is null.
        this.value = value as String
    }

    /**
     * Produces one decoded prefix followed by the value.
     */
    override fun toString(): String =
        strings[2] +
                value +
                ""

    override fun hashCode(): Int = value.hashCode()

    override fun equals(other: Any?): Boolean =
        this === other ||
                other is TextWrapper &&
                value == other.value

    companion object {

        private val strings: Array<String> = decodeAll()

        @JvmStatic
        fun write(value: TextWrapper, output: IX, serialDesc: Im) {
            // Written unconditionally because the field has no default value to skip.
            output.a(serialDesc, 0, value.value)
        }

        // Decodes the string table, stored as two blocks of length-prefixed chunks
        private fun decodeAll(): Array<String> {
            val result = arrayOfNulls<String>(6)
            var count = 0
            var segment = ""
            var length = segment.length
            var chunk = 4
            var key = 54
            var index = -1
            var lastSegment = false
            // The chunk walk starts with length 4 in both blocks and keys 54 then 58, filling six
            // slots.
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
                chunk = 4
                key = 58
                index = -1
                lastSegment = true
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun decodeChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Single-char chunks get an extra xor with 0x3a.
                chars[0] = (chars[0].code xor 0x3a).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // With key 54, position 0 is xored with 54 xor 26 = 44.
                val mask = when (i % 7) {
                    0 -> 26
                    1 -> 127
                    2 -> 100
                    3 -> 5
                    4 -> 7
                    5 -> 19
                    else -> 58
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
