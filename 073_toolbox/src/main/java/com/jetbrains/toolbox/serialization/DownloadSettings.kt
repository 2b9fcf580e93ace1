/*
 * Holds a download timeout and an optional NamedValue config as a serializable value. The
 * companion supplies what DownloadSettingsSerializer needs. Writing goes through writeSelf, which
 * skips fields still at their defaults unless the encoder asks for them. Reading goes through the
 * seen1 constructor, which falls back to 0 and null for fields the input lacked. toString joins
 * the fields with labels that are decoded once, when the companion is initialized. Equality and
 * hashing cover both fields.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox.serialization

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker

@Serializable
class DownloadSettings {
    /**
     * Private, so outside this class it is reached only through the constructors, writeSelf,
     * toString, equals and hashCode.
     */
    @SerialName("download_timeout")
    private var downloadTimeout: Long = 0L
    var config: NamedValue? = null

    /**
     * The defaults 0 and null are the same values that writeSelf omits and that the seen1
     * constructor restores.
     */
    constructor(downloadTimeout: Long = 0, config: NamedValue? = null) {
        this.downloadTimeout = downloadTimeout
        this.config = config
    }

    // Used by the serializer; the bits of seen1 mark which fields were read.
    constructor(seen1: Int, downloadTimeout: Long, config: NamedValue?, serializationConstructorMarker: SerializationConstructorMarker?) {
        // For example, seen1 = 2 keeps the passed config but resets the timeout to 0L. The
        // sequential decoding path passes 2147483647, which has both low bits set.
        if (seen1 and 0b1 != 0) {
            this.downloadTimeout = downloadTimeout
        } else {
            this.downloadTimeout = 0L
        }

        if (seen1 and 0b10 != 0) {
            this.config = config
        } else {
            this.config = null
        }
    }

    /**
     * strings[1] labels the timeout and strings[0] labels config, so the array is read in reverse
     * index order.
     */
    override fun toString(): String = strings[1] + downloadTimeout + strings[0] + config + ""
    /**
     * Uses the same two fields that equals compares, so equal instances hash alike. A null config
     * contributes 0.
     */
    override fun hashCode(): Int = downloadTimeout.hashCode() * 31 + (config?.hashCode() ?: 0)
    override fun equals(other: Any?): Boolean {
        return this === other || other is DownloadSettings && (downloadTimeout == other.downloadTimeout && config == other.config)
    }

    companion object {
        @JvmField
        val serializerProvider = DownloadSettingsSerializerProvider()
        /**
         * Decoded once during companion initialization and reused by every toString call.
         */
        private val strings: Array<String> = decodeStrings()

        // The texts are stored encoded: two blocks of length-prefixed segments, each block with its own key.
        private fun decodeStrings(): Array<String> {
            // Both blocks together fill five slots, and the cast at the end needs every slot set.
            val decoded = arrayOfNulls<String>(5)
            var count = 0
            for ((block, firstLength, key) in listOf(Triple("", 11, 97), Triple("", 6, 69))) {
                var segmentLength = firstLength
                var offset = 0
                while (true) {
                    decoded[count++] = decode(key, toXorChars(block.substring(offset, offset + segmentLength)))
                    offset += segmentLength
                    if (offset >= block.length) break
                    // The char after each segment is a length prefix, not text. Its code gives the
                    // next segment's length, and the increment skips past it.
                    segmentLength = block[offset].code
                    offset++
                }
            }
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        @JvmStatic
        fun writeSelf(self: DownloadSettings, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            // A zero timeout is omitted unless the format is set to encode defaults. On reading,
            // the seen1 fallback restores 0L.
            if (self.downloadTimeout != 0L || output.shouldEncodeElementDefault(serialDesc, 0)) {
                output.encodeLongElement(serialDesc, 0, self.downloadTimeout)
            }
            // A null config is likewise left out by default. When it is written, it goes through
            // NamedValueSerializer as a nullable element.
            if (self.config != null || output.shouldEncodeElementDefault(serialDesc, 1)) {
                output.encodeNullableSerializableElement(serialDesc, 1, NamedValueSerializer, self.config)
            }
        }

        private fun toXorChars(query: String): CharArray {
            val array = query.toCharArray()
            // Only a one-char segment gets this extra xor with 0x30 before decode. Longer segments
            // pass through unchanged.
            if (array.size < 2) array[0] = (array[0].code xor 0x30).toChar()
            return array
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask cycles every 7 positions and is combined with the block key. For
                // example, with key 97 at index 9, 9 % 7 = 2 selects mask 1, so that char is xored
                // with 97 xor 1 = 96.
                val mask = when (index % 7) {
                    0 -> 118
                    1 -> 116
                    2 -> 1
                    3 -> 11
                    4 -> 13
                    5 -> 83
                    else -> 48
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // intern returns the pooled canonical instance, so equal labels share one String
            // object.
            return String(chars).intern()
        }
    }
}
