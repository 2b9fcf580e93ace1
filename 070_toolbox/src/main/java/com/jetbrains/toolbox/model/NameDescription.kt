/*
 * Holds a required name and a description that defaults to empty. The companion's writeSelf emits
 * both fields for NameDescriptionSerializer. The extra constructor rebuilds an instance from the
 * presence bits that serializer collects. toString formats the fields with entries from a table
 * decoded when the companion first loads.
 */
package com.jetbrains.toolbox.model

import c.b.Gs
import c.b.bn
import c.b.c.Hd
import c.b.d.Il
import kotlin.jvm.JvmStatic

@Gs
data class NameDescription private constructor(val name: String, val description: String = "") {

    // Used by the serializer: the bits of seen1 tell which fields were present in the input.
    constructor(seen1: Int, name: String?, description: String?, serializationConstructorMarker: Il?) : this(
        if ((seen1 and 1) == 0) throw bn(strings[0]) else name!!,
        if ((seen1 and 2) != 0) description!! else ""
    )

    companion object {
        // Built on first companion access, so the table is ready before the extra constructor or
        // toString reads it.
        private val strings: Array<String> = decodeStrings()

        @JvmStatic
        fun writeSelf(self: NameDescription, output: Hd, serialDesc: c.b.b.GD) {
            output.a(serialDesc, 0, self.name)
            // Field 0 is always written. A description equal to "" is skipped unless
            // output.a(serialDesc, 1) returns true, so an instance with an empty description then
            // writes only field 0.
            if ((self.description != "") || output.a(serialDesc, 1)) {
                output.a(serialDesc, 1, self.description)
            }
        }

        // Six slots are filled by two runs with keys 119 and 100. The second run begins at the
        // slot the first run returned.
        private fun decodeStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(6)
            val next = decodeSegment("", 2, 119, decoded, 0)
            decodeSegment("", 25, 100, decoded, next)
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        // Reads length-prefixed chunks from the packed string and decodes each one with the given key.
        private fun decodeSegment(packed: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            var index = start
            var length = firstLength
            var position = 0
            while (true) {
                target[index++] = decodeString(key, decodeChars(packed.substring(position, position + length)))
                position += length
                if (position >= packed.length) {
                    return index
                }
                length = packed[position].toInt()
                position++
            }
        }

        private fun decodeChars(encodedString: String): CharArray {
            val charArray = encodedString.toCharArray()

            // Only a single-character chunk gets this extra xor. Chunks of two or more characters
            // are returned as they are.
            return if (charArray.size < 2) {
                val char = charArray[0].toInt()
                charArray[0] = (char xor 0x6c).toChar()
                charArray
            } else {
                charArray
            }
        }

        private fun decodeString(mask: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val maskValue = when (i % 7) {
                    0 -> 0x74
                    1 -> 0x6c
                    2 -> 0x51
                    3 -> 0x2b
                    4 -> 0x6a
                    5 -> 0x2f
                    6 -> 0x6c
                    else -> 0x74
                }
                val char = chars[i].toInt()
                // Each character is xored with the key and the table value for i mod 7, so
                // positions 0 and 7 get the same combined mask.
                chars[i] = (char xor (mask xor maskValue)).toChar()
            }
            // intern returns the pooled instance, so equal decoded strings share one object.
            return chars.concatToString().intern()
        }
    }

    override fun toString(): String {
        // Places table entries 4 and 5 before name and description, in that order.
        return StringBuilder().append(strings[4]).append(name).append(strings[5]).append(description).append("").toString()
    }
}
