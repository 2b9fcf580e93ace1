/*
 * Holds a title that defaults to an empty string and an optional subtitle that defaults to null,
 * with equality, hashing and a text form over both. The companion's write method skips any field
 * still at its default unless the encoder asks for defaults. The hidden decoding constructor uses
 * a bit mask of seen fields, and it keeps decoded values only when FlowState.flags() returns
 * non-null. toString labels come from a string table that the companion unpacks when the class
 * initialises.
 */
package com.jetbrains.toolbox.model

import com.jetbrains.toolbox.FlowFlag
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker
import kotlinx.serialization.internal.StringSerializer

@Serializable
class Settings {

    val title: String

    val subtitle: String?

    constructor(title: String = "", subtitle: String? = null) {
        this.title = title
        this.subtitle = subtitle
    }

    /**
     * A plain Settings() call resolves here and gets the same values as the defaults: "" and null.
     */
    constructor() : this("", null)

    override fun toString(): String {
        // A null subtitle is appended as the text "null".
        return StringBuilder().append(strings[0]).append(this.title).append(strings[4]).append(this.subtitle).append("").toString()
    }

    override fun hashCode(): Int {
        var result = this.title.hashCode()
        // The nullable hashCode extension gives 0 for null, so Settings("a", null) hashes to
        // "a".hashCode() * 31.
        result = result * 31 + this.subtitle.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Settings) return false
        if (this.title != other.title) return false
        if (this.subtitle != other.subtitle) return false
        return true
    }

    @Deprecated(
        message = "This synthesized declaration should not be used directly",
        replaceWith = ReplaceWith(expression = "", imports = []),
        level = DeprecationLevel.HIDDEN
    )
    constructor(seen1: Int, title: String?, subtitle: String?, serializationConstructorMarker: SerializationConstructorMarker?) {
        // Without flags the decoded values are replaced by the defaults.
        val flags: Array<FlowFlag>? = FlowState.flags()
        // Bit 1 stands for title and bit 2 for subtitle. For example, seen1 = 2 with flags present
        // keeps the decoded subtitle and sets title to "".
        if ((seen1 and 1) != 0 && flags != null) {
            // If bit 1 is set and title is null, this throws a NullPointerException.
            this.title = title!!
        } else {
            this.title = ""
        }
        if ((seen1 and 2) != 0 && flags != null) {
            this.subtitle = subtitle
        } else {
            this.subtitle = null
        }
    }

    companion object {
        @JvmStatic
        fun write(self: Settings, output: CompositeEncoder, desc: SerialDescriptor) {
            // Settings("", "x") writes only element 1 unless the encoder's
            // shouldEncodeElementDefault asks for defaults.
            if (self.title != "" || output.shouldEncodeElementDefault(desc, 0)) {
                output.encodeStringElement(desc, 0, self.title)
            }
            if (self.subtitle != null || output.shouldEncodeElementDefault(desc, 1)) {
                // The element goes through the nullable element encoder, so a forced default
                // writes an explicit null.
                output.encodeNullableSerializableElement(desc, 1, StringSerializer, self.subtitle)
            }
        }

        private val strings: Array<String>

        // Unpacks the string table: each entry is prefixed by its length.
        init {
            val table = arrayOfNulls<String>(6)
            var count = 0
            var packed = ""
            var packedLength = packed.length
            // The first entry is 16 characters long, and the code of the character after each
            // entry gives the next entry's length. The second packed text starts with length 5.
            var chunk = 16
            var offset = -1
            var key = 18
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
                chunk = 5
                offset = -1
                key = 117
                secondPart = true
            }
            @Suppress("UNCHECKED_CAST")
            strings = table as Array<String>
        }

        private fun prepare(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                // Only a one-character entry gets this extra XOR before decode.
                chars[0] = (chars[0].code xor 0x79).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 13
                    1 -> 44
                    2 -> 113
                    3 -> 120
                    4 -> 123
                    5 -> 29
                    else -> 121
                }
                // For index 0 with key 18 the mask is 13, so the character is XORed with 18 xor 13
                // = 31. Results are interned, so equal strings share one instance.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
