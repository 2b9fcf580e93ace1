/*
 * Holds a required name and value string pair with equality, hashing and a text form built from
 * both. A hidden constructor takes a bit mask of the fields a decoder actually saw and rejects
 * input that lacks either one. The companion's write method emits both fields in descriptor order,
 * and NameValueSerializer uses it. toString and the missing-field errors take text from a string
 * table that the companion unpacks when the class initialises, before any instance exists.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker

@Serializable
class NameValue {

    val name: String

    /**
     * Private, but it still takes part in equals, hashCode, toString and encoding.
     */
    private val value: String

    constructor(name: String, value: String) {
        this.name = name
        this.value = value
    }

    override fun toString(): String =
        StringBuilder().append(strings[6]).append(this.name).append(strings[5]).append(this.value).append("").toString()

    override fun hashCode(): Int {
        // The two hashes are combined as name.hashCode() * 31 + value.hashCode(), so two pairs
        // with the same strings in swapped fields usually hash differently.
        var result = this.name.hashCode()
        result = result * 31 + this.value.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NameValue) return false
        if (this.name != other.name) return false
        if (this.value != other.value) return false
        return true
    }

    @Deprecated(
        message = "This synthesized declaration should not be used directly",
        replaceWith = ReplaceWith(expression = "", imports = []),
        level = DeprecationLevel.HIDDEN
    )
    /**
     * Bit 1 of seen1 marks name as decoded and bit 2 marks value. For example, seen1 = 1 passes
     * the first check and then throws for the missing value. The Int.MAX_VALUE set on the
     * sequential path has both bits set.
     */
    constructor(seen1: Int, name: String?, value: String?, serializationConstructorMarker: SerializationConstructorMarker?) {
        if ((seen1 and 1) == 0) {
            throw MissingFieldException(strings[0])
        }
        // If the bit is set but the argument is null, this throws a NullPointerException instead
        // of MissingFieldException.
        this.name = name!!
        if ((seen1 and 2) == 0) {
            throw MissingFieldException(strings[7])
        }
        this.value = value!!
    }

    companion object {
        @JvmStatic
        fun write(self: NameValue, output: CompositeEncoder, desc: SerialDescriptor) {
            output.encodeStringElement(desc, 0, self.name)
            output.encodeStringElement(desc, 1, self.value)
        }

        private val strings: Array<String>

        // Unpacks the string table: each entry is prefixed by its length.
        init {
            val table = arrayOfNulls<String>(9)
            var count = 0
            var packed = ""
            var packedLength = packed.length
            // The first entry's length is this value, and every later entry's length is the code
            // of the character that precedes it.
            var chunk = 2
            var offset = -1
            var key = 78
            var secondPart = false
            while (true) {
                offset++
                table[count++] = decode(key, prepare(packed.substring(offset, offset + chunk)))
                offset += chunk
                if (offset < packedLength) {
                    chunk = packed[offset].code
                    continue
                }
                if (secondPart) {
                    break
                }
                packed = ""
                packedLength = packed.length
                chunk = 7
                offset = -1
                key = 6
                secondPart = true
            }
            @Suppress("UNCHECKED_CAST")
            strings = table as Array<String>
        }

        private fun prepare(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xd).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 39
                    1 -> 32
                    2 -> 32
                    3 -> 24
                    4 -> 94
                    5 -> 68
                    else -> 13
                }
                // For index 0 with key 78 the mask is 39, so the character is XORed with 78 xor 39
                // = 105.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
