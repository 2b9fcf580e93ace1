/*
 * Wraps a single string value as a serializable message that compares and hashes by that value
 * alone. Its text form is prefixed by a label from a six-entry table. The companion decodes that
 * table at class load: each length-prefixed chunk passes through xorChars and then decodeString8,
 * first under key 26 and then under key 36.
 */
package com.jetbrains.toolbox

import c.b.Serializable
import c.b.b.SerialDescriptor
import c.b.c.CompositeEncoder
import kotlin.jvm.JvmStatic

@Serializable
class LabelSetting(private val value: String) : Message() {
    override fun toString(): String {
        // Entry 3 of the decoded table is the label printed before the value.
        return "${strings9[3]}$value${""}"
    }

    override fun hashCode(): Int {
        // Hashing only the value keeps hashCode consistent with equals, which compares nothing
        // else.
        return value.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LabelSetting) return false

        if (value != other.value) return false

        return true
    }

    companion object {
        private val strings9: Array<String>
        @JvmStatic
        fun write(setting: LabelSetting, encoder: CompositeEncoder, descriptor: SerialDescriptor) {
            // Inherited fields come first, and this class's single element follows at index 0.
            Message.`write$Self`(setting, encoder, descriptor)
            encoder.encodeStringElement(descriptor, 0, setting.value)
        }

        // Decodes the string table, which is stored in two parts with different keys
        init {
            val table: Array<String?> = arrayOfNulls(6)
            var count = 0
            var encoded = ""
            var length = "".length
            var chunkLength = 4.toChar()
            var index = -1
            outer@ while (true) {
                var key = 26
                // The chunk begins one past the length character at index, and its size is that
                // character's code.
                var chunk = encoded.substring(++index, index + chunkLength.code)
                // -1 while reading the first part, 0 while reading the second
                var part = -1
                while (true) {
                    val decoded = decodeString8(key, xorChars(chunk))
                    if (part == 0) {
                        table[count++] = decoded
                        // After each chunk, index moves to the next length character. Running past
                        // the second part's end finishes the table.
                        if ((index + chunkLength.code).also { index = it } >= length) {
                            break@outer
                        }

                        chunkLength = encoded[index]
                    } else {
                        table[count++] = decoded
                        if ((index + chunkLength.code).also { index = it } < length) {
                            chunkLength = encoded[index]
                            continue@outer
                        }

                        // This switches to the second part, whose first chunk is 11 characters
                        // long and whose key is 36.
                        encoded = ""
                        length = "".length
                        chunkLength = 11.toChar()
                        index = -1
                    }

                    key = 36
                    chunk = encoded.substring(++index, index + chunkLength.code)
                    part = 0
                }
            }

            strings9 = table as Array<String>

        }

        private fun decodeString8(key: Int, chars: CharArray): String {
            val result: CharArray = chars
            val size = chars.size
            for (i in 0 until size) {
                // Each character is XORed with a seven-value cycle mixed with the key. For
                // position 0 the mask is 5 xor 26 = 31 in the first part and 5 xor 36 = 33 in the
                // second.
                result[i] = result[i].code.xor(
                    when (i % 7) {
                        0 -> 5
                        1 -> 26
                        2 -> 39
                        3 -> 45
                        4 -> 121
                        5 -> 57
                        else -> 68
                    }.xor(key)
                ).toChar()
            }

            // Decoding writes into the passed array, and the result is interned.
            return String(result).intern()
        }

        private fun xorChars(text: String): CharArray {
            val chars: CharArray = text.toCharArray()
            if (chars.size < 2) {
                // Applies only when the chunk has fewer than two characters. It uses 68, the
                // cycle's position-6 value.
                chars[0] = chars[0].code.xor(68).toChar()
            }

            return chars
        }
    }
}
