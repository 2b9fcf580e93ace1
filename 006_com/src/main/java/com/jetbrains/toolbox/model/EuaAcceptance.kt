/*
 * Holds one nullable accepted version and hands its serialized form to EuaAcceptanceSerializer.
 * That serializer calls writeSelf to write the field and calls the seen1 constructor to rebuild an
 * instance. equals and hashCode both depend only on that version, so two instances with the same
 * version, or both with null, compare equal. A companion string table is built once when the class
 * initializes and is used by toString.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker
import kotlinx.serialization.internal.StringSerializer

@Serializable(with = EuaAcceptanceSerializer::class)
class EuaAcceptance(@SerialName("eua_accepted_version") private var acceptedVersion: String? = null) {

    // Bit 0 of seen1 tells whether the version was present in the decoded input.
    constructor(
        seen1: Int,
        acceptedVersion: String?,
        serializationConstructorMarker: SerializationConstructorMarker?
    ) : this(if ((seen1 and 1) != 0) acceptedVersion else null)

    override fun hashCode(): Int {
        // A null version hashes to 0, which stays consistent with equals treating two null
        // versions as equal.
        return acceptedVersion?.hashCode() ?: 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EuaAcceptance) return false
        return acceptedVersion == other.acceptedVersion
    }

    override fun toString(): String {
        return "${strings[1]}$acceptedVersion"
    }

    companion object {

        private val strings: Array<String> = decodeStrings()

        @JvmStatic
        fun writeSelf(self: EuaAcceptance, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            // The element is skipped when the version is null unless the format asks for defaults,
            // so a null version is usually absent from the output rather than written as null.
            if (self.acceptedVersion != null || output.shouldEncodeElementDefault(serialDesc, 0)) {
                output.encodeNullableSerializableElement(serialDesc, 0, StringSerializer, self.acceptedVersion)
            }
        }

        // Strings are kept enciphered: each block starts with a chunk of fixed length,
        // every following chunk is prefixed by a char holding its length.
        private fun decodeStrings(): Array<String> {
            val result = ArrayList<String>(4)
            decodeBlock("", 10, 2, result)
            decodeBlock("", 6, 89, result)
            return result.toTypedArray()
        }

        /**
         * Walks packed from the start. The first chunk is firstLength chars, and each later chunk
         * is preceded by one char whose code gives its length. Every chunk is deciphered and
         * appended to out in order.
         */
        private fun decodeBlock(packed: String, firstLength: Int, key: Int, out: MutableList<String>) {
            var index = 0
            var length = firstLength
            while (true) {
                out += decipher(key, unmaskSingleChar(packed.substring(index, index + length)))
                index += length
                if (index >= packed.length) return
                length = packed[index].code
                index++
            }
        }

        /**
         * Only a one-char chunk gets an extra XOR with a fixed constant; longer chunks are
         * returned unchanged.
         */
        private fun unmaskSingleChar(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x17).toChar()
            }
            return chars
        }

        private fun decipher(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every 7 positions, so position 8 reuses the mask of position 1
                // because 8 % 7 = 1.
                val mask = when (i % 7) {
                    0 -> 64
                    1 -> 36
                    2 -> 49
                    3 -> 78
                    4 -> 18
                    5 -> 16
                    else -> 23
                }
                // XOR is its own inverse, so applying the same key and mask a second time restores
                // the original char.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

    }

}
