/*
 * Holds a required name and a value that defaults to an empty string, along with the four-argument
 * constructor and write method that NamedValueSerializer uses with kotlinx.serialization. On
 * reads, a bitmask of the fields seen goes into the four-argument constructor, which enforces the
 * name and chooses the value. On writes, write always emits the name and emits the value only when
 * needed. The companion decodes its text constants once, and toString places them around the two
 * fields.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker

@Serializable
class NamedValue(
    val name: String,
    val value: String = ""
) {
    /**
     * seen1 is a bitmask from the decoder: bit 0x1 marks the name and bit 0x2 the value;
     * NamedValueSerializer passes Int.MAX_VALUE after a sequential read, which sets both.
     */
    constructor(
        seen1: Int,
        name: String?,
        value: String?,
        serializationConstructorMarker: SerializationConstructorMarker?
    ) : this(
        if ((seen1 and 0x1) == 0) throw MissingFieldException(strings[0]) else name as String,
        AppItem.controlFlag().let { flag ->
            if ((seen1 and 0x2) != 0 && flag != null) value as String else ""
        }
    )

    override fun toString(): String = buildString {
        append(strings[2])
        append(name)
        append(strings[4])
        append(value)
        append("")
    }

    /**
     * Combines both fields with the usual 31 multiplier, matching equals, which compares the same
     * two fields.
     */
    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + value.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NamedValue) return false

        if (name != other.name) return false
        if (value != other.value) return false

        return true
    }

    companion object {
        private val strings = decodeStrings()

        @JvmStatic
        fun write(
            self: NamedValue,
            output: CompositeEncoder,
            serialDesc: SerialDescriptor
        ) {
            // Element 0, the name, is always written because the descriptor marks it as not
            // optional.
            output.encodeStringElement(serialDesc, 0, self.name)
            // the value is written only when it differs from its default or defaults are wanted
            if (self.value != "" || output.shouldEncodeElementDefault(serialDesc, 1)) {
                output.encodeStringElement(serialDesc, 1, self.value)
            }
        }

        // The strings are stored encoded in two runs; every segment after the first
        // of a run is prefixed by its length.
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(6)
            var count = 0
            // The run format matches the other decoders, here with keys 87 and 103 and first
            // segment lengths 2 and 7.
            for ((encoded, firstLength, key) in listOf(Triple("", 2, 87), Triple("", 7, 103))) {
                var length = firstLength
                var index = -1
                while (true) {
                    index++
                    result[count++] = decode(key, encoded.substring(index, index + length))
                    index += length
                    if (index >= encoded.length) break
                    length = encoded[index].code
                }
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun decode(key: Int, segment: String): String {
            val chars = segment.toCharArray()
            if (chars.size < 2) {
                // One-character segments are first XORed with 3.
                chars[0] = (chars[0].code xor 3).toChar()
            }
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 109
                    1 -> 76
                    2 -> 44
                    3 -> 120
                    4 -> 105
                    5 -> 13
                    else -> 3
                }
                // For key 87 position 0 uses 87 xor 109 = 58 as its combined mask.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
