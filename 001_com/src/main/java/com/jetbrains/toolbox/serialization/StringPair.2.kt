package com.jetbrains.toolbox.serialization

import c.b.Gq
import c.b.b.GB
import c.b.bn
import c.b.c.Hb
import c.b.d.Ij
import kotlin.jvm.JvmStatic

/**
 * This is a data class (an object intended for storing data).
 *
 * Equality between type instances implements structural comparison based on the data properties present in the
 * object.
 *
 * @property name The first string of the pair.
 * @property value The second string of the pair.
 */
@Gq
data class StringPair(
    val name: String,
    val value: String
) {

    /**
     * Representation of the object as a string.
     */
    override fun toString(): String = buildString {
        append(strings[8])
        append(name)
        append(strings[6])
        append(value)
        append("")
    }

    /**
     * Companion holding the string table and the serialization helpers of the containing class.
     */
    companion object Companion {
        /**
         * Encoded string table.
         */
        private val strings: Array<String> = decodeStrings()

        /**
         * Serialization routine for writing data to a format.
         */
        @JvmStatic
        fun write(self: StringPair, output: Hb, serialDesc: GB) {
            // Handle serialization of basic data types (encoder has dedicated methods for these).
            output.a(serialDesc, 0, self.name)
            output.a(serialDesc, 1, self.value)
        }

        /**
         * Serialization constructor for types with a [Gq] tag.
         */
        @Suppress("UNUSED_PARAMETER")
        @JvmStatic
        operator fun invoke(seen1: Int, arg1: String?, arg2: String?, marker: Ij?): StringPair {
            val nameVal: String
            val valueVal: String

            if (seen1 and 1 == 0) {
                throw bn(strings[0])
            } else {
                nameVal = arg1!!
            }

            if (seen1 and 2 == 0) {
                throw bn(strings[1])
            } else {
                valueVal = arg2!!
            }

            return StringPair(nameVal, valueVal)
        }

        /**
         * Decodes the string table: two blocks of length-prefixed entries, each unmasked with its own key.
         */
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val table = arrayOfNulls<String>(9)
            var count = 0
            var encoded = ""
            var end = encoded.length
            var chunk = 7
            var key = 125
            var pos = -1
            var secondBlock = false
            while (true) {
                pos++
                table[count++] = unmask(key, toChars(encoded.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < end) {
                    chunk = encoded[pos].code
                    continue
                }
                if (secondBlock) {
                    break
                }
                secondBlock = true
                encoded = ""
                end = encoded.length
                chunk = 4
                key = 41
                pos = -1
            }
            return table as Array<String>
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7d).toChar()
            }
            return chars
        }

        private fun unmask(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 107
                    1 -> 35
                    2 -> 72
                    3 -> 72
                    4 -> 108
                    5 -> 47
                    else -> 125
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
