/*
 * PlatformInfo holds one Platform2 value, defaulting to UNKNOWN, together with the hooks its
 * serializer calls. writeSelf encodes the field through PlatformEnumSerializer, and the secondary
 * constructor takes the seen-element mask produced by PlatformInfoSerializer.deserialize.
 * toString, hashCode and equals all depend only on platform. A companion string table supplies the
 * missing-field name and the toString prefix.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox.model

import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker

@Serializable
class PlatformInfo(val platform: Platform2 = Platform2.UNKNOWN) {
    companion object {
        /**
         * Decoded when the companion initializes, which happens before writeSelf or the secondary
         * constructor can read it.
         */
        private val strings: Array<String> = decodeStrings()

        @JvmStatic
        fun writeSelf(self: PlatformInfo, output: CompositeEncoder, serialDesc: SerialDescriptor) =
            output.encodeSerializableElement(serialDesc, 0, PlatformEnumSerializer, self.platform)

        /**
         * Only one-character strings are changed, by XOR with 0x74.
         */
        private fun toCharArrayKeyed(string: String): CharArray {
            val chars = string.toCharArray()
            val key = 0x74
            if (chars.size < 2) chars[0] = (chars[0].code xor key).toChar()
            return chars
        }

        /**
         * Example: position 1 maps to 0x1d, and with key 0x1c the mask is 0x01.
         */
        private fun unscrambleString(key: Int, chars: CharArray): String {
            for (pos in chars.indices) {
                val newKey = when (pos % 7) {
                    0 -> 0x22
                    1 -> 0x1d
                    2 -> 0x08
                    3 -> 0x71
                    4 -> 0x1d
                    5 -> 0x6b
                    else -> 0x74
                }
                chars[pos] = (chars[pos].code xor (key xor newKey)).toChar()
            }
            return String(chars).intern()
        }

        // Two blocks of length-prefixed segments, each block with its own key
        private fun decodeStrings(): Array<String> {
            // Six slots, filled in segment order.
            val strings = Array(6) { "" }
            var stringI = 0
            var enc = ""
            var encLen = enc.length
            // First block: segment length 6, key 0x1c.
            var len = 0x06
            var key = 0x1c
            var encI = -0x01
            var secondBlock = false
            while (true) {
                encI++
                strings[stringI++] = unscrambleString(key, toCharArrayKeyed(enc.substring(encI, encI + len)))
                encI += len
                if (encI < encLen) {
                    len = enc[encI].code
                } else if (!secondBlock) {
                    enc = ""
                    encLen = enc.length
                    // Second block: first length 4, key 0x0f.
                    len = 0x04
                    key = 0x0f
                    encI = -0x01
                    secondBlock = true
                } else {
                    return strings
                }
            }
        }
    }

    /**
     * Bit 1 of seen1 records element 0; if it is clear, the constructor throws
     * MissingFieldException named by slot 3. A mask of 0 throws, a mask of 1 uses platform, and
     * Int.MAX_VALUE from sequential decoding always passes; the marker argument is not read.
     */
    constructor(seen1: Int, platform: Platform2?, serializationConstructorMarker: SerializationConstructorMarker?) : this(
        if ((seen1 and 1) == 0) throw MissingFieldException(PlatformInfo.strings[3]) else platform!!
    )

    /**
     * Slot 2 is the prefix, followed by the platform value.
     */
    override fun toString() = PlatformInfo.strings[2] + platform + ""

    /**
     * Matches equals, which also compares only platform.
     */
    override fun hashCode() = platform.hashCode()

    override fun equals(other: Any?): Boolean {
        return this === other || other is PlatformInfo && platform == other.platform
    }
}
