/*
 * Holds one string value that defaults to "". The three-argument constructor is the one
 * TokenDataSerializer.deserialize calls. It uses bit 0 of the seen mask to choose between the
 * decoded value and that default. writeSelf in the companion leaves the value out when it equals
 * the default, unless the format asks for defaults. The companion's init fills a string table,
 * which toString uses, and creates the serializer holder.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker

@Serializable
class TokenData {
    var value: String

    constructor(value: String) : super() {
        this.value = value
    }

    constructor() : this("" as String)

    /**
     * If bit 0 of seen1 is set, value must be non-null or value!! throws; if the bit is clear, the
     * default "" is used. Sequential decoding passes Int.MAX_VALUE, which has bit 0 set.
     */
    constructor(seen1: Int, value: String?, serializationConstructorMarker: SerializationConstructorMarker?) :
            super() {
        if ((seen1 and 1) != 0) {
            this.value = value!!
        } else {
            this.value = ""
        }
    }

    override fun toString(): String {
        // Prefixes value with table entry 2.
        return StringBuilder().append(strings[2]).append(value).append("").toString()
    }

    override fun hashCode(): Int {
        // hashCode and equals both use only value, so instances holding equal strings behave as
        // equal keys.
        return this.value?.hashCode() ?: 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        return other is TokenData && this.value == other.value
    }

    companion object {
        /**
         * Filled by the companion init through the same two-segment chunk scheme, with its own
         * keys and masks.
         */
        private val strings: Array<String>

        @JvmField
        val holder: TokenDataSerializerHolder

        init {
            // Unpacks the encoded string table, stored as two length-prefixed segments
            val decoded = arrayOfNulls<String>(6)
            var count = 0
            var data = ""
            var dataLength = "".length
            var chunkLength = 6
            var offset = -1
            segments@ while (true) {
                var key = 100
                offset++
                var chunk = data.substring(offset, offset + chunkLength)
                var secondSegment = false
                while (true) {
                    decoded[count++] = decrypt(key, toChars(chunk))
                    offset += chunkLength
                    if (offset < dataLength) {
                        chunkLength = data[offset].code
                        if (!secondSegment) {
                            continue@segments
                        }
                    } else if (secondSegment) {
                        break@segments
                    } else {
                        data = ""
                        dataLength = "".length
                        chunkLength = 10
                        offset = -1
                    }
                    key = 47
                    offset++
                    chunk = data.substring(offset, offset + chunkLength)
                    secondSegment = true
                }
            }
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
            // Created after the string table is filled.
            holder = TokenDataSerializerHolder()
        }

        @JvmStatic
        public fun writeSelf(
            self: TokenData,
            output: CompositeEncoder,
            serialDesc: SerialDescriptor
        ) {
            // With value "" and shouldEncodeElementDefault false, nothing is written; decoding
            // that output leaves bit 0 clear, so the constructor brings back "".
            if (self.value != "" || output.shouldEncodeElementDefault(serialDesc, 0)) {
                output.encodeStringElement(serialDesc, 0, self.value)
            }
        }

        @JvmStatic
        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x2a).toChar()
            }
            return chars
        }

        @JvmStatic
        private fun decrypt(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 122
                    1 -> 35
                    2 -> 24
                    3 -> 95
                    4 -> 29
                    5 -> 41
                    else -> 42
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
