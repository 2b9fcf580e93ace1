/*
 * Holds a serializable pair of two required strings, a key and a value. KeyValuePairSerializer
 * encodes it through writeSelf and decodes it through the bitmask constructor, which rejects input
 * that lacks either field. The constructor's error text and the pieces of toString come from a
 * string table that the companion builds once with decodeStrings, prepare and decrypt.
 */
package com.jetbrains.toolbox.model

import c.b.KSerializer
import c.b.MissingFieldException
import c.b.b.SerialDescriptor
import c.b.c.CompositeEncoder
import c.b.d.SerializationConstructorMarker

@c.b.Serializable
public data class KeyValuePair (
    val f1_key: String,
    val f2_value: String
) {
    /**
     * Bit 1 of seen1 marks the key as read and bit 2 the value, and a clear bit throws
     * MissingFieldException; seen1 = 1 fails on the value, while 3 builds the pair.
     */
    @Deprecated("This synthesized declaration should not be used directly", ReplaceWith(""), level = DeprecationLevel.ERROR)
    public constructor(
        seen1: Int,
        f1_key: String?,
        f2_value: String?,
        serializationConstructorMarker: SerializationConstructorMarker?
    ) : this(
        if ((seen1 and 1) == 0) throw MissingFieldException(strings[2]!!) else f1_key!!,
        if ((seen1 and 2) == 0) throw MissingFieldException(strings[1]!!) else f2_value!!
    )

    override fun toString(): String {
        // Joins the key and the value between fixed pieces from the string table.
        return StringBuilder().append(strings[5]).append(f1_key).append(strings[0]).append(f2_value).append("").toString()
    }

    public companion object {
        // Strings are kept encrypted and decoded once when the class is initialized
        private val strings: Array<String?> = decodeStrings()

        @Suppress("DEPRECATION_ERROR")
        public fun serializer(): KSerializer<KeyValuePair> {
            return KeyValuePairSerializer
        }

        @JvmStatic
        public fun writeSelf(self: KeyValuePair, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            // Key goes to index 0 and value to index 1, the order in which the serializer's
            // descriptor declares them.
            output.encodeStringElement(serialDesc, 0, self.f1_key)
            output.encodeStringElement(serialDesc, 1, self.f2_value)
        }

        private fun decodeStrings(): Array<String?> {
            val result = arrayOfNulls<String>(7)
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = 7
            var index = -1
            var key = 21
            var lastSegment = false
            // Reads the data chunk by chunk, and the character after each chunk gives the next
            // chunk's length. When a segment runs out, the loop switches once to a second segment
            // with its own key and first length, then stops.
            while (true) {
                index++
                result[count++] = decrypt(key, prepare(data.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < length) {
                    chunkLength = data[index].code
                    continue
                }
                if (lastSegment) {
                    break
                }
                data = ""
                length = data.length
                chunkLength = 17
                index = -1
                key = 116
                lastSegment = true
            }
            return result
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            // A chunk of one character gets an extra XOR before the shared decrypt step.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7b).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 82
                    1 -> 112
                    2 -> 101
                    3 -> 43
                    4 -> 111
                    5 -> 71
                    else -> 123
                }
                // Each character is XORed with the key combined with a mask chosen by its position
                // modulo 7, so the masks repeat every seven characters; interning lets equal
                // strings share one instance.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
