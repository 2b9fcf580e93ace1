/*
 * Holds one ConnectionInfo for serialization through ValueWrapperSerializer. Its serialize calls
 * the companion's writeSelf, which can reach the private field, and its deserialize calls the
 * constructor that takes seen1, which checks that the field was read. The companion also builds
 * the string table used for the missing-field message.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker

@Serializable
class ValueWrapper {
    /**
     * This field is non-null, and each constructor assigns it exactly once.
     */
    private val wrapped: ConnectionInfo

    constructor(wrapped: ConnectionInfo) {
        this.wrapped = wrapped
    }

    @Deprecated(
        message = "This synthesized declaration should not be used directly",
        replaceWith = ReplaceWith(expression = ""),
        level = DeprecationLevel.HIDDEN
    )
    /**
     * Bit 1 of seen1 records that element 0 was read. If the bit is clear, MissingFieldException
     * is thrown with table entry 2. If the bit is set, the value must be non-null, or the !!
     * fails.
     */
    constructor(seen1: Int, wrapped: ConnectionInfo?, serializationConstructorMarker: SerializationConstructorMarker?) {
        if ((seen1 and 1) == 0) {
            throw MissingFieldException(strings[2])
        }
        this.wrapped = wrapped!!
    }

    companion object {
        // String table: two blocks of length-prefixed chunks, each block decoded with its own key
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = run {
            // There are five slots, filled in order across both blocks.
            val decoded = arrayOfNulls<String>(5)
            var pos = 0
            var data = ""
            var length = data.length
            var chunkLength = 9
            var index = -1
            var key = 76
            var lastBlock = false
            // Chunks are read one after another. The code of the character after each chunk gives
            // the next chunk's length, and when the first block ends the loop reloads with length
            // 10 and key 93 for the last block.
            while (true) {
                index++
                decoded[pos++] = decode(key, prepareChars(data.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < length) {
                    chunkLength = data[index].code
                    continue
                }
                if (lastBlock) break
                data = ""
                length = data.length
                chunkLength = 10
                index = -1
                key = 93
                lastBlock = true
            }
            decoded as Array<String>
        }

        @JvmStatic
        fun writeSelf(self: ValueWrapper, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            output.encodeSerializableElement(serialDesc, 0, ConnectionInfoSerializer, self.wrapped)
        }

        /**
         * Only a chunk of one character is XORed with 0x6e before the common decode step.
         */
        private fun prepareChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6e).toChar()
            }
            return chars
        }

        /**
         * The mask repeats every seven positions and is XORed with key. For example, with key 76,
         * position 0 uses 76 xor 23 = 91.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 23
                    1 -> 49
                    2 -> 16
                    3 -> 75
                    4 -> 19
                    5 -> 58
                    else -> 110
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
