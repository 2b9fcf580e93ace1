/*
 * Holds six settings values: two flags, three nullable strings and a list of tags. It compares,
 * hashes and prints them as a value. One constructor takes the values directly. The other is
 * called by SettingsDataSerializer with a bitmask of which elements were decoded, and it rejects
 * input that lacks any of the first five. The companion's write encodes the elements in descriptor
 * order for SettingsDataSerializer.serialize. Texts used for messages and toString come from a
 * string table built once in the companion's init.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker

@OptIn(ExperimentalSerializationApi::class)
@Serializable(with = SettingsDataSerializer::class)
class SettingsData {
    private val enabled: Boolean
    private val isPersistent: Boolean
    private val host: String?
    private val token: String?
    private val label: String?
    private val tags: List<String>

    constructor(
        enabled: Boolean,
        isPersistent: Boolean,
        host: String?,
        token: String?,
        label: String?,
        tags: List<String>
    ) {
        this.enabled = enabled
        this.isPersistent = isPersistent
        this.host = host
        this.token = token
        this.label = label
        this.tags = tags
    }

    // Used by the serializer; each bit of seen1 marks a decoded property.
    constructor(
        seen1: Int,
        enabled: Boolean,
        isPersistent: Boolean,
        host: String?,
        token: String?,
        label: String?,
        tags: List<String>?,
        serializationConstructorMarker: SerializationConstructorMarker?
    ) {
        // Bits 0x1, 0x2, 0x4, 0x8 and 0x10 stand for elements 0 to 4 in descriptor order, and each
        // one is required. For example, seen1 = 0x3B lacks bit 0x4, so construction throws at the
        // host check. The exception message is taken from the string table.
        if ((seen1 and 0x1) == 0) throw MissingFieldException(strings[3])
        this.enabled = enabled
        if ((seen1 and 0x2) == 0) throw MissingFieldException(strings[12])
        this.isPersistent = isPersistent
        if ((seen1 and 0x4) == 0) throw MissingFieldException(strings[1])
        this.host = host
        if ((seen1 and 0x8) == 0) throw MissingFieldException(strings[7])
        this.token = token
        if ((seen1 and 0x10) == 0) throw MissingFieldException(strings[10])
        this.label = label
        // Tags are optional: a missing bit 0x20, or a null list even with the bit set, falls back
        // to an empty list. So seen1 = 0x1F gives tags = emptyList().
        this.tags = if ((seen1 and 0x20) != 0 && tags != null) tags else emptyList()
    }

    /**
     * Interleaves string-table pieces with the six values. Null strings appear as "null" and tags
     * use the list's own toString.
     */
    override fun toString(): String {
        return strings[5] + enabled.toString() + strings[4] + isPersistent.toString() + strings[6] + host +
            strings[13] + token + strings[11] + label + strings[9] + tags + ""
    }

    /**
     * Uses the same six properties as equals, so equal objects hash equally. Flags count as 1 or 0
     * and null strings as 0. For example, enabled = true and isPersistent = false give 1 * 31 + 0
     * = 31 before host is mixed in.
     */
    override fun hashCode(): Int {
        var result = if (enabled) 1 else 0
        result = result * 31 + (if (isPersistent) 1 else 0)
        result = result * 31 + (host?.hashCode() ?: 0)
        result = result * 31 + (token?.hashCode() ?: 0)
        result = result * 31 + (label?.hashCode() ?: 0)
        result = result * 31 + tags.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SettingsData) return false
        return enabled == other.enabled && isPersistent == other.isPersistent && host == other.host && token == other.token && label == other.label && tags == other.tags
    }

    @Suppress("UNCHECKED_CAST")
    companion object {
        private val strings: Array<String>

        // Decodes the string table from its two encoded blocks.
        init {
            // Entries are read from two blocks, and count carries on across them, so the second
            // block's entries follow the first's in the table. Within a block, the first chunk
            // length is given. Offset starts at -1 so the increment lands on the first chunk.
            // After each chunk, the char code at the next offset is the length of the following
            // chunk. For example, with length 4, the first chunk is substring(0, 4), and then the
            // char at 4 gives the next length and reading resumes at 5.
            val decoded = arrayOfNulls<String>(15)
            var count = 0
            var encoded = ""
            var chunkLength = 4
            var offset = -1
            while (true) {
                offset++
                decoded[count++] = decode(86, unmask(encoded.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= encoded.length) break
                chunkLength = encoded[offset].code
            }
            // The second block uses key 74 instead of 86, with the same chunk layout.
            encoded = ""
            chunkLength = 25
            offset = -1
            while (true) {
                offset++
                decoded[count++] = decode(74, unmask(encoded.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= encoded.length) break
                chunkLength = encoded[offset].code
            }
            strings = decoded as Array<String>
        }

        @JvmStatic
        fun write(self: SettingsData, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            output.encodeBooleanElement(serialDesc, 0, self.enabled)
            output.encodeBooleanElement(serialDesc, 1, self.isPersistent)
            output.encodeNullableSerializableElement(serialDesc, 2, String.serializer(), self.host)
            output.encodeNullableSerializableElement(serialDesc, 3, String.serializer(), self.token)
            output.encodeNullableSerializableElement(serialDesc, 4, String.serializer(), self.label)
            if (self.tags != emptyList<String>() || output.shouldEncodeElementDefault(serialDesc, 5)) {
                output.encodeSerializableElement(serialDesc, 5, ListSerializer(String.serializer()), self.tags)
            }
        }

        /**
         * Only a one-character chunk is changed, by XOR with 0x4a. Longer chunks pass through
         * untouched before decode.
         */
        private fun unmask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x4a).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed with key XOR a mask picked by index mod 7. For example, index 8 gives
         * 8 % 7 = 1, so the mask is 121. Interning makes equal results share one String instance.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 122
                    1 -> 121
                    2 -> 35
                    3 -> 93
                    4 -> 96
                    5 -> 97
                    else -> 74
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
