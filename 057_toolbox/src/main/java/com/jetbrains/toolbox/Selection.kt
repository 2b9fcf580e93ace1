/*
 * Holds a name and an enabled flag as an immutable value with structural equality, serialized
 * through SelectionSerializer. write$Self emits name as element 0 and enabled as element 1. The
 * serializer's read path calls the four-argument constructor with a bit mask of the elements it
 * found, and that constructor rejects input missing either field. Display labels and missing-field
 * names come from a table the companion decodes on first use.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker

@Serializable(with = SelectionSerializer::class)
class Selection {
    private val name: String
    private val enabled: Boolean

    override fun toString(): String {
        // Places the two field values between labels taken from the companion's decoded table at
        // indices 1 and 5.
        return strings[1] + name + strings[5] + enabled + ""
    }

    override fun hashCode(): Int {
        // Uses the same two fields as equals, so equal selections hash alike. Example: a name
        // hashing to 97 gives 97*31+1 = 3008 when enabled and 3007 when not.
        return name.hashCode() * 31 + (if (enabled) 1 else 0)
    }

    override fun equals(other: Any?): Boolean {
        // The identity case also goes through the cast, and there the fields always compare equal.
        if (this === other || other is Selection) {
            other as Selection
            if (name != other.name || enabled != other.enabled) {
                return false
            } else {
                return true
            }
        } else {
            return false
        }
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        @JvmStatic
        fun `write$Self`(self: Selection, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            // Indices 0 and 1 must match the order of elements in SelectionSerializer's descriptor
            // and its deserialize branches.
            output.encodeStringElement(serialDesc, 0, self.name)
            output.encodeBooleanElement(serialDesc, 1, self.enabled)
        }

        // Display and field names are stored encoded and decoded once on load.
        private fun decodeStrings(): Array<String> {
            // Eight slots: toString reads indices 1 and 5, and the missing-field errors read 4 and
            // 6. Chunks are read the same way as in the serializers, over two passes with separate
            // seeds.
            val decoded = arrayOfNulls<String>(8)
            var count = 0
            var encoded = ""
            var length = encoded.length
            var chunkLength = 6
            var position = -1
            var seed = 109
            var secondPart = false
            while (true) {
                position++
                decoded[count++] = decrypt(seed, toChars(encoded.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < length) {
                    chunkLength = encoded[position].code
                    continue
                }
                if (secondPart) break
                encoded = ""
                length = encoded.length
                chunkLength = 11
                position = -1
                seed = 46
                secondPart = true
            }
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x54).toChar()
            }
            return chars
        }

        private fun decrypt(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val key = when (index % 7) {
                    0 -> 90
                    1 -> 94
                    2 -> 26
                    3 -> 61
                    4 -> 45
                    5 -> 43
                    else -> 84
                }
                chars[index] = (chars[index].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }

    constructor(name: String, enabled: Boolean) {
        this.name = name
        this.enabled = enabled
    }

    /**
     * Deserialization entry point. Bit 0 of seen1 marks name as present and bit 1 marks enabled.
     * Example: seen1 = 1 passes the name check, then throws for enabled. Sequential decoding
     * passes Integer.MAX_VALUE, which has both bits set.
     */
    constructor(seen1: Int, name: String?, enabled: Boolean, serializationConstructorMarker: SerializationConstructorMarker?) {
        if (seen1 and 1 == 0) {
            throw MissingFieldException(strings[4])
        }
        // Bit 0 is only set after the serializer decoded a String, so name is non-null once the
        // check above passes.
        this.name = name!!
        if (seen1 and 2 == 0) {
            throw MissingFieldException(strings[6])
        }
        this.enabled = enabled
    }
}
