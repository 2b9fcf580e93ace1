/*
 * Holds one progress request of four fields, two booleans and two strings, with value equality
 * over all of them. The companion's write$Self writes the fields as elements 0 to 3. The
 * serializer-side constructor rebuilds an instance from a bitmask of seen fields and refuses any
 * missing field. Text for toString and for missing-field errors comes from the companion's strings
 * table, which is built when the companion is first initialized.
 */
package com.jetbrains.toolbox.model

import c.b.MissingFieldException
import c.b.SerialName
import c.b.Serializable
import c.b.b.SerialDescriptor
import c.b.c.CompositeEncoder
import c.b.d.SerializationConstructorMarker

@Serializable
class ProgressRequest {
    val enabled: Boolean
    /**
     * This field is written and read under this name rather than under the property name.
     */
    @SerialName("progress_id")
    val progressId: String
    val title: String
    val visible: Boolean

    constructor(enabled: Boolean, progressId: String, title: String, visible: Boolean) {
        this.enabled = enabled
        this.progressId = progressId
        this.title = title
        this.visible = visible
    }

    // Used by the serializer; every field is required
    constructor(
        seen1: Int,
        enabled: Boolean,
        progressId: String?,
        title: String?,
        visible: Boolean,
        serializationConstructorMarker: SerializationConstructorMarker?
    ) {
        // Each bit of seen1 stands for one element, 1, 2, 4 and 8 in index order; a clear bit
        // throws before any later field is assigned.
        if ((seen1 and 1) == 0) {
            throw MissingFieldException(strings[0])
        }
        this.enabled = enabled
        if ((seen1 and 2) == 0) {
            throw MissingFieldException(strings[10])
        }
        // The bit says the element was read, so the value is treated as non-null and the cast
        // fails if it is null.
        this.progressId = progressId as String
        if ((seen1 and 4) == 0) {
            throw MissingFieldException(strings[2])
        }
        this.title = title as String
        if ((seen1 and 8) == 0) {
            throw MissingFieldException(strings[4])
        }
        this.visible = visible
    }

    override fun toString(): String {
        // Table entries alternate with the four values in declaration order.
        return StringBuilder().append(strings[3]).append(enabled).append(strings[11]).append(progressId)
            .append(strings[9]).append(title).append(strings[5]).append(visible).append("").toString()
    }

    /**
     * Folds the fields with multiplier 31, counting booleans as 1 or 0. For example, enabled true,
     * hash codes 5 and 7 and visible false give ((1·31+5)·31+7)·31+0 = 34813; larger values wrap
     * on overflow.
     */
    override fun hashCode(): Int {
        var result = if (enabled) 1 else 0
        result = result * 31 + progressId.hashCode()
        result = result * 31 + title.hashCode()
        return result * 31 + if (visible) 1 else 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is ProgressRequest) {
            return false
        }
        // Compares the same four fields that hashCode mixes, so equal requests hash alike.
        return enabled == other.enabled && progressId == other.progressId && title == other.title &&
            visible == other.visible
    }

     companion object ProgressRequestCompanion {
        // Encrypted string table, decoded once when the class is initialised
        private val strings: Array<String> = decodeTable()

        @JvmStatic
        fun `write$Self`(self: ProgressRequest, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            // The element indices must match the descriptor order that ProgressRequestSerializer
            // builds.
            output.encodeBooleanElement(serialDesc, 0, self.enabled)
            output.encodeStringElement(serialDesc, 1, self.progressId)
            output.encodeStringElement(serialDesc, 2, self.title)
            output.encodeBooleanElement(serialDesc, 3, self.visible)
        }

        private fun decodeTable(): Array<String> {
            // Fills thirteen slots in two runs, the second starting where the first stopped; the
            // helpers below work like those in the serializers but with their own keys.
            val table = arrayOfNulls<String>(13)
            val next = decodeChunks("", 7, 91, table, 0)
            decodeChunks("", 5, 122, table, next)
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun decodeChunks(encoded: String, firstLength: Int, seed: Int, table: Array<String?>, start: Int): Int {
            var index = start
            var length = firstLength
            var offset = 0
            while (true) {
                table[index++] = decode(seed, maskSingleChar(encoded.substring(offset, offset + length)))
                offset += length
                if (offset >= encoded.length) {
                    return index
                }
                // the length of the next chunk is stored in the character preceding it
                length = encoded[offset].code
                offset++
            }
        }

        private fun maskSingleChar(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x69).toChar()
            }
            return chars
        }

        private fun decode(seed: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val key = when (i % 7) {
                    0 -> 22
                    1 -> 64
                    2 -> 28
                    3 -> 54
                    4 -> 67
                    5 -> 47
                    else -> 105
                }
                chars[i] = (chars[i].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
