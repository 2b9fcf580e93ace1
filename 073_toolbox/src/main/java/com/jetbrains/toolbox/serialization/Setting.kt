/*
 * Holds a boolean flag and a name, both defaulting to false and an empty string, with value-based
 * equality and hashing. The companion's writeSelf is the write path SettingSerializer uses, and
 * the hidden constructor taking seen1 is its read path. The toString labels come from a string
 * table that is built when the companion loads.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker

@Serializable
class Setting
constructor(val enabled: Boolean=false, val name: String="") {

    @Deprecated(
        message = "This synthesized declaration should not be used directly",
        replaceWith = ReplaceWith(""),
        level = DeprecationLevel.HIDDEN
    )
    // Used by deserialization: bit 0 of seen1 keeps enabled and bit 1 keeps name, while a clear
    // bit falls back to the default; e.g. seen1 = 2 yields enabled false with the given name.
    constructor(
        seen1: Int,
        enabled: Boolean,
        name: String?,
        serializationConstructorMarker: SerializationConstructorMarker?
    ) : this(
        if ((seen1 and 1) != 0) enabled else false,
        if ((seen1 and 2) != 0) name as String else ""
    )

    companion object {
        private val strings: Array<String?> = decodeStrings()

        @JvmStatic
        fun writeSelf(self: Setting, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            // A field equal to its default is skipped unless the format asks for defaults to be
            // written, so a default Setting may encode as an empty structure.
            if (self.enabled != false || output.shouldEncodeElementDefault(serialDesc, 0))
                output.encodeBooleanElement(serialDesc, 0, self.enabled)
            if (self.name != "" || output.shouldEncodeElementDefault(serialDesc, 1))
                output.encodeStringElement(serialDesc, 1, self.name)
        }

        private fun decodeStrings(): Array<String?> {
            val table = arrayOfNulls<String>(6)
            // The second call resumes at the slot the first one returned, filling the six-slot
            // table.
            val next = decodeBlob("", 10, 59, table, 0)
            decodeBlob("", 7, 44, table, next)
            return table
        }

        // The first segment length is given; every later segment is prefixed by a length char
        private fun decodeBlob(blob: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
            var next = start
            var length = firstLength
            var offset = 0
            while (true) {
                table[next++] = decodeSegment(key, blob.substring(offset, offset + length).toCharArray())
                offset += length
                if (offset >= blob.length) return next
                length = blob[offset].code
                offset++
            }
        }

        private fun decodeSegment(key: Int, chars: CharArray): String {
            // Single-char segments get an extra XOR; every char is then XORed with key xor a mask
            // that cycles every seven indices.
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x1b).toChar()
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 84
                    1 -> 14
                    2 -> 42
                    3 -> 48
                    4 -> 16
                    5 -> 103
                    else -> 27
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
    // Labels come from table slots 2 and 3, which are filled when the companion initialises.
    override fun toString(): String =
        "${strings[2]}$enabled${strings[3]}$name"

    override fun hashCode(): Int {
        var global = if (enabled) 1 else 0
        // Standard 31-multiplier combination; e.g. enabled true and name "a" gives 1 * 31 + 97 =
        // 128.
        global = global*31 + name.hashCode()
        return global
    }

    // Compares the same two fields that hashCode uses, so equal Settings hash alike.
    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other is Setting -> enabled == other.enabled && name == other.name
            else -> false
        }
    }
}
