/*
 * Holds an accepted agreement version, a nullable string serialized as eua_accepted_version.
 * EuaAcceptanceSerializer rebuilds instances through the marker constructor and a bitmask. Writing
 * goes through write$Self, which skips a null version unless the format asks for defaults.
 * Equality and hashing use only the version. The companion exposes a factory that returns the
 * serializer.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker
import kotlinx.serialization.internal.StringSerializer

@Serializable
class EuaAcceptance() {
    @SerialName("eua_accepted_version")
    private var euaVersion: String? = null

    constructor(euaVersion: String?) : this() {
        this.euaVersion = euaVersion
    }

    constructor(
        seen1: Int,
        euaVersion: String?,
        serializationConstructorMarker: SerializationConstructorMarker?
    ) : this() {
        // Bit 1 of seen1 says whether the version element was read. When the bit is clear, the
        // passed value is ignored; for example, seen1 0 gives a null version.
        if ((seen1 and 1) != 0) {
            this.euaVersion = euaVersion
        } else {
            this.euaVersion = null
        }
    }

    override fun toString(): String {
        // Prints table entry 3 followed by the version, which shows as "null" when unset.
        return "${strings[3]}$euaVersion"
    }

    override fun hashCode(): Int {
        // Kotlin's nullable hashCode gives 0 for a null version, which matches equals treating two
        // null versions as equal.
        return euaVersion.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EuaAcceptance) return false

        if (euaVersion != other.euaVersion) return false

        return true
    }

    /**
     * Companion object implementation of the serializable class.
     *
     */
    companion object {
        private val strings: Array<String> = loadStrings()

        @JvmField
        val factory = EuaAcceptanceFactory()

        /**
        *  Serialization friendly self-describing method to write instance into output.
        *
        *  Used internally for serialization. Not intended for public use.
        */
        @JvmStatic
        fun `write$Self`(self: EuaAcceptance, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            // A non-null version is always written as element 0. A null one is written only when
            // the encoder asks for defaults.
            if (self.euaVersion != null || output.shouldEncodeElementDefault(serialDesc, 0)) {
                output.encodeNullableSerializableElement(
                    serialDesc,
                    0,
                    StringSerializer,
                    self.euaVersion
                )
            }
        }

        // Decodes the string table from its encoded blobs, segment by segment.
        @Suppress("UNCHECKED_CAST")
        private fun loadStrings(): Array<String> {
            // Four slots are filled by two runs with different keys; the second run starts at the
            // index the first returns.
            val table = arrayOfNulls<String>(4)
            val next = readSegments(table, 0, "", 6, 114)
            readSegments(table, next, "", 4, 41)
            return table as Array<String>
        }

        /**
         * After the first segment of firstLength chars, the char code at the current offset gives
         * the next segment's length. The function returns the slot after the last entry written.
         */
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
                // Only single-char segments get this extra XOR with 0x45.
                chars[0] = (chars[0].code xor 0x45).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            // Each char is XORed with key xor salt, where the salt cycles every seven positions.
            // For key 114 at index 0, the factor is 114 xor 63 = 77.
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 63
                    1 -> 93
                    2 -> 25
                    3 -> 87
                    4 -> 48
                    5 -> 87
                    else -> 69
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
