/*
 * Holds one settings entry: a required title, an optional Label and a list of TextPair values that
 * defaults to empty. The constructor takes the presence mask built by SettingsDataSerializer and
 * applies the rules for missing elements. write$Self in the companion writes the fields back out,
 * skipping defaults unless the format asks for them. equals and hashCode use the same three
 * fields, so they stay consistent.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.jetbrains.toolbox.model

import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker

/**
 * Binding to SettingsDataSerializer makes that object handle this class in every format.
 */
@Serializable(with = SettingsDataSerializer::class)
class SettingsData {
    val title: String
    val options: Label?
    val entries: List<TextPair>

    constructor(
        seen1: Int,
        title: String?,
        options: Label?,
        entries: List<TextPair>?,
        serializationConstructorMarker: SerializationConstructorMarker?
    ) {
        // Bit 0x1 marks the title, and without it construction fails with an exception that names
        // the field from the string table. For example, a mask of 0x5 keeps the title and entries
        // and leaves options null.
        if ((seen1 and 1) == 0) {
            throw MissingFieldException(strings[3])
        }
        this.title = title!!
        this.options = if ((seen1 and 2) != 0) options else null
        // Entries left out of the input become an empty list rather than null.
        this.entries = if ((seen1 and 4) != 0) entries!! else emptyList()
    }

    override fun toString(): String {
        return StringBuilder()
            .append(strings[4]).append(title)
            .append(strings[2]).append(options)
            .append(strings[1]).append(entries)
            .append("")
            .toString()
    }

    override fun hashCode(): Int {
        // The hash is (title hash * 31 + options hash, or 0 when null) * 31 + entries hash.
        var result = title.hashCode() * 31
        result = (result + (options?.hashCode() ?: 0)) * 31
        return result + entries.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SettingsData) return false
        return title == other.title && options == other.options && entries == other.entries
    }

    companion object {
        private val strings: Array<String>

        /**
         * The table follows the same layout as the one in the serializer. The first segment uses
         * the starting length, each later segment is preceded by a one-character length, and a
         * second block follows with its own key.
         */
        init {
            // The string table is stored in two encoded blocks of length-prefixed segments.
            val table = arrayOfNulls<String>(7)
            var count = 0
            var data = ""
            var segmentLength = 4
            var key = 82
            var index = -1
            var secondBlock = false
            while (true) {
                index++
                table[count++] = decode(key, unmask(data.substring(index, index + segmentLength)))
                index += segmentLength
                if (index < data.length) {
                    segmentLength = data[index].code
                    continue
                }
                if (secondBlock) break
                data = ""
                segmentLength = 6
                key = 94
                index = -1
                secondBlock = true
            }
            strings = table as Array<String>
        }

        @JvmStatic
        fun `write$Self`(
            self: SettingsData,
            output: CompositeEncoder,
            serialDesc: SerialDescriptor
        ) {
            output.encodeStringElement(serialDesc, 0, self.title)
            // Options are written only when present or when the format encodes defaults, so a null
            // value is normally omitted.
            if (self.options != null || output.shouldEncodeElementDefault(serialDesc, 1)) {
                output.encodeNullableSerializableElement(serialDesc, 1, PayloadSerializer3, self.options)
            }
            // The list is compared by content, so any empty list counts as the default and is
            // skipped unless defaults are encoded.
            if (self.entries != emptyList<TextPair>() || output.shouldEncodeElementDefault(serialDesc, 2)) {
                output.encodeSerializableElement(serialDesc, 2, ListSerializer(TextPairSerializer), self.entries)
            }
        }

        private fun unmask(segment: String): CharArray {
            val chars = segment.toCharArray()
            // Single-character segments get an extra XOR with a fixed value.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x17).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                // The per-position mask has a period of seven and is combined with the block's
                // key.
                val mask = when (position % 7) {
                    0 -> 13
                    1 -> 97
                    2 -> 40
                    3 -> 120
                    4 -> 44
                    5 -> 117
                    else -> 23
                }
                chars[position] = (chars[position].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
