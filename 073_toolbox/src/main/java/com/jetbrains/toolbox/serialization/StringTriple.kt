/*
 * Holds three required strings that can be written by StringTripleSerializer and rebuilt from a
 * field-presence mask. The serializer calls the mask constructor after decoding, and the
 * companion's write after opening a structure. Missing-field messages and the toString labels come
 * from a companion array decoded once, when the companion initialises. Equality and hashing
 * compare all three parts.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox.serialization

import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker

@Serializable
class StringTriple {
    private var firstPart: String
    private var secondPart: String
    private var thirdPart: String

    /**
     * Requires bits 1, 2 and 4 of seen1. A clear bit throws MissingFieldException naming the
     * field, and a set bit is trusted to mean the matching argument is non-null. An Int.MAX_VALUE
     * mask passes every check.
     */
    constructor(
        seen1: Int,
        firstPart: String?,
        secondPart: String?,
        thirdBit: String?,
        serializationConstructorMarker: SerializationConstructorMarker?
    ) {
        if ((seen1 and 1) == 0) throw MissingFieldException(Companion.strings[6])
        this.firstPart = firstPart!!
        if ((seen1 and 2) == 0) throw MissingFieldException(Companion.strings[3])
        this.secondPart = secondPart!!
        if ((seen1 and 4) == 0) throw MissingFieldException(Companion.strings[8])
        this.thirdPart = thirdBit!!
    }

    companion object {
        private val strings: Array<String> = decodeStrings()
        @JvmField
        val holder = StringTripleCompanion(null)

        /**
         * Writes elements 0, 1 and 2 in order, matching the indices the serializer reads back.
         */
        @JvmStatic
        fun write(value: StringTriple, out: CompositeEncoder, desc: SerialDescriptor) {
            out.encodeStringElement(desc, 0, value.firstPart)
            out.encodeStringElement(desc, 1, value.secondPart)
            out.encodeStringElement(desc, 2, value.thirdPart)
        }

        private fun decodeStrings(): Array<String> {
            // Has nine slots, filled by two chained blobs. The second blob starts at the count the
            // first returns.
            val decoded = arrayOfNulls<String>(9)
            val count = decodeBlob("", '\u0006', 13, decoded, 0)
            decodeBlob("", '\r', 15, decoded, count)
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        // The first encrypted string of a blob has a fixed length; every later one is prefixed by its length char.
        private fun decodeBlob(blob: String, firstLength: Char, key: Int, target: Array<String?>, start: Int): Int {
            // Works like RecordSerializer's decodeBlob: it decodes each length-delimited piece
            // into the next slot and returns the slot after the last one.
            var count = start
            var length = firstLength.code
            var index = 0
            while (true) {
                target[count++] = decode(key, toXorChars(blob.substring(index, index + length)))
                index += length
                if (index >= blob.length) {
                    return count
                }
                length = blob[index].code
                index++
            }
        }

        private fun toXorChars(string: String): CharArray {
            val chars = string.toCharArray()
            // Only a one-character piece receives this extra XOR before the positional masks.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x33).toChar()
            }
            return chars
        }

        private fun decode(i: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask cycles every seven positions, and each char is XORed with key xor mask.
                val mask = when (index % 7) {
                    0 -> 73
                    1 -> 67
                    2 -> 49
                    3 -> 67
                    4 -> 38
                    5 -> 45
                    else -> 51
                }
                chars[index] = (chars[index].code xor (i xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun toString(): String {
        val strings = Companion.strings
        // Joins decoded labels from slots 2, 7 and 1 with the three parts in declaration order.
        return strings[2] + firstPart + strings[7] + secondPart + strings[1] + thirdPart + ""
    }

    override fun hashCode(): Int {
        // Standard 31-multiplier fold over the parts in order, kept consistent with equals.
        var result: Int = firstPart.hashCode()
        result = result * 31 + secondPart.hashCode()
        result = result * 31 + thirdPart.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        return if (other !is StringTriple) false else firstPart == other.firstPart && secondPart == other.secondPart && thirdPart == other.thirdPart
    }
}
