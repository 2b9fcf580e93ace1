/*
 * Holds an immutable key and value string pair with value-based equals and hashCode. The
 * constructor takes a bitmask of which fields a decoder saw and throws MissingFieldException if
 * either is absent. KeyValueSerializer calls it at the end of deserialize. The companion writes
 * both fields as elements 0 and 1. It also keeps a name table, rebuilt from encoded text when the
 * companion loads, which supplies error messages and toString text.
 */
@file:OptIn(
    kotlinx.serialization.InternalSerializationApi::class,
    kotlinx.serialization.ExperimentalSerializationApi::class
)

package com.jetbrains.toolbox.serialization

import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker

@Serializable
public class KeyValue {
    private val key: String

    private val value: String

    /**
     * Bit 1 of seen1 marks key and bit 2 marks value. seen1 = 3 or Int.MAX_VALUE passes, while
     * seen1 = 1 sets key and then throws for value. A set bit paired with a null argument fails at
     * !!.
     */
    public constructor(seen1: Int, key: String?, value: String?, serializationConstructorMarker: SerializationConstructorMarker?) {
        if ((seen1 and 1) == 0) {
            throw MissingFieldException(strings[5])
        }
        this.key = key!!
        if ((seen1 and 2) == 0) {
            throw MissingFieldException(strings[1])
        }
        this.value = value!!
    }

    override fun toString(): String {
        val builder = StringBuilder()
        return builder.append(strings[0]).append(key).append(strings[2]).append(value).append("").toString()
    }

    override fun hashCode(): Int {
        // Combines the two hashes as 31 * key hash + value hash, consistent with equals, which
        // compares both fields.
        return key.hashCode() * 31 + value.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this !== other) {
            if (other is KeyValue) {
                if (key == other.key && value == other.value) {
                    return true
                }
            }
            return false
        }
        return true
    }

    public companion object {
        private val strings: Array<String>

        /**
         * Decodes seven names in two blocks, each with its own seed, taking each chunk's length
         * from the char after the previous chunk.
         */
        init {
            val decoded = arrayOfNulls<String>(7)
            var count = 0
            var encoded = ""
            var length = encoded.length
            var chunkLength = 0x11
            var offset = -1
            var seed = 109
            var lastPart = false
            while (true) {
                offset++
                val chunk = encoded.substring(offset, offset + chunkLength)
                decoded[count++] = decodeString(seed, toCharBuffer(chunk))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = encoded[offset].code
                } else if (!lastPart) {
                    // the remaining strings come from a second block with its own seed
                    encoded = ""
                    length = encoded.length
                    chunkLength = 3
                    offset = -1
                    seed = 17
                    lastPart = true
                } else {
                    break
                }
            }
            strings = decoded as Array<String>
        }

        @JvmStatic
        public fun write(self: KeyValue, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            output.encodeStringElement(serialDesc, 0, self.key)
            output.encodeStringElement(serialDesc, 1, self.value)
        }

        private fun toCharBuffer(s: String): CharArray {
            val chars: CharArray = s.toCharArray()
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x6d).toChar()
            return chars
        }

        private fun decodeString(seed: Int, chars: CharArray): String {
            val length: Int = chars.size
            var index = 0
            while (length > index) {
                chars[index] = (chars[index].code xor (seed xor intArrayOf(0x4E, 0x25, 0x56, 0x57, 0x5E, 0x33, 0x6D)[index % 7])).toChar()
                index++
            }
            return String(chars).intern()
        }
    }
}
