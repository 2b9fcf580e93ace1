/*
 * Describes a product by code, version and channel, all required, plus an optional download URL.
 * The marker constructor rebuilds an instance from decoded values and a bitmask. It throws
 * MissingFieldException, with a name from the string table, when a required field is absent.
 * write$Self writes the fields back as elements 0 to 3 in declaration order.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker
import kotlinx.serialization.internal.StringSerializer

@Serializable
class ProductInfo2 (
     val productCode: String,
     val productVersion: String,
     val channel: String,
     val downloadUrl: String? = null
) {
    /**
     * Bits 1, 2 and 4 mark the three required fields, and bit 8 marks the URL. seen1 7 yields an
     * instance with a null URL, while seen1 5 throws for the missing version using table entry 0.
     */
    constructor(
        seen1: Int,
        productCode: String?,
        productVersion: String?,
        channel: String?,
        downloadUrl: String?,
        serializationConstructorMarker: SerializationConstructorMarker?
    ) : this(
        if ((seen1 and 1) == 0) throw MissingFieldException(strings[8]) else productCode!!,
        if ((seen1 and 2) == 0) throw MissingFieldException(strings[0]) else productVersion!!,
        if ((seen1 and 4) == 0) throw MissingFieldException(strings[7]) else channel!!,
        if ((seen1 and 8) != 0) downloadUrl else null
    )

    /**
     * Companion object implementation of the serializable class.
     *
     */
    companion object {
        private val strings: Array<String> = loadStrings()

        /**
         *  Serialization friendly self-describing method to write instance into output.
         *
         *  Used internally for serialization. Not intended for public use.
         */
        @JvmStatic
        fun `write$Self`(self: ProductInfo2, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            // The three required strings are written unconditionally, in element order.
            output.encodeStringElement(serialDesc, 0, self.productCode)
            output.encodeStringElement(serialDesc, 1, self.productVersion)
            output.encodeStringElement(serialDesc, 2, self.channel)
            // A null URL is skipped unless the encoder asks for default values.
            if (self.downloadUrl != null || output.shouldEncodeElementDefault(serialDesc, 3)) {
                output.encodeNullableSerializableElement(serialDesc, 3, StringSerializer, self.downloadUrl)
            }
        }

        // Decodes the string table from its encoded blobs, segment by segment.
        @Suppress("UNCHECKED_CAST")
        private fun loadStrings(): Array<String> {
            // Nine slots: the first run fills from slot 0, and the second continues at the
            // returned index with key 68.
            val table = arrayOfNulls<String>(9)
            val next = readSegments(table, 0, "", 11, 112)
            readSegments(table, next, "", 11, 68)
            return table as Array<String>
        }

        // Splits the blob into segments, the first of firstLength chars, with each later one sized
        // by the char code at the boundary. Returns the slot after the last entry written.
        private fun readSegments(table: Array<String?>, start: Int, blob: String, firstLength: Int, key: Int): Int {
            var count = start
            var length = firstLength
            var offset = 0
            while (true) {
                table[count++] = decode(key, mask(blob.substring(offset, offset + length)))
                offset += length
                if (offset >= blob.length) {
                    return count
                }
                length = blob[offset].code
                offset++
            }
        }

        private fun mask(segment: String): CharArray {
            val chars = segment.toCharArray()
            if (chars.size < 2) {
                // Only one-char segments receive this XOR with 0x44.
                chars[0] = (chars[0].code xor 0x44).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            // The salt cycles every seven positions. Key 112 at index 6 uses salt 68, so that char
            // is XORed with 112 xor 68 = 52.
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 125
                    1 -> 97
                    2 -> 115
                    3 -> 55
                    4 -> 43
                    5 -> 44
                    else -> 68
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
