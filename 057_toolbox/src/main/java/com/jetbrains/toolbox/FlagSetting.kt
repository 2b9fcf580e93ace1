/*
 * Holds an on/off flag and a string value as a serializable message with value-based equals and
 * hashCode, a labelled text form, and a write routine that emits the inherited fields before its
 * own. The companion's init block fills the label table once, when the class loads, by cutting
 * length-prefixed chunks and passing each through xorChars and then decodeString6.
 */
package com.jetbrains.toolbox

import c.b.Serializable
import c.b.b.SerialDescriptor
import c.b.c.CompositeEncoder
import kotlin.jvm.JvmStatic

@Serializable
class FlagSetting(private val enabled: Boolean, private val value: String) : Message() {
    override fun toString(): String {
        // Table entries 5 and 2 serve as the labels placed before the flag and before the value.
        return "${strings7[5]}$enabled${strings7[2]}$value${""}"
    }

    override fun hashCode(): Int {
        var result = if (enabled) 1 else 0
        // Uses the usual 31-multiplier mix, so enabled true with value "a" (hash 97) gives 31 * 1
        // + 97 = 128.
        result = 31 * result + value.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FlagSetting) return false

        if (enabled != other.enabled) return false
        if (value != other.value) return false

        return true
    }

    companion object {
        private val strings7: Array<String>
        @JvmStatic
        fun write(setting: FlagSetting, encoder: CompositeEncoder, descriptor: SerialDescriptor) {
            // The parent's fields go out first. Indices 0 and 1 must match this class's element
            // order in the descriptor.
            Message.`write$Self`(setting, encoder, descriptor)
            encoder.encodeBooleanElement(descriptor, 0, setting.enabled)
            encoder.encodeStringElement(descriptor, 1, setting.value)
        }

        // Decodes the string table, which is stored in two parts with different keys
        init {
            val table: Array<String?> = arrayOfNulls(8)
            var count = 0
            var encoded = ""
            var length = "".length
            var chunkLength = 10.toChar()
            var index = -1
            outer@ while (true) {
                var key = 9
                // The pre-increment skips the length character at index, so the chunk starts right
                // after it and spans chunkLength characters.
                var chunk = encoded.substring(++index, index + chunkLength.code)
                // -1 while reading the first part, 0 while reading the second
                var part = -1
                while (true) {
                    val decoded = decodeString6(key, xorChars(chunk))
                    if (part == 0) {
                        table[count++] = decoded
                        // Adding the chunk length lands index on the next length character.
                        // Passing the end of the second part stops the decoding.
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

                        // Once the first part runs out, decoding restarts on the second part with
                        // a first chunk length of 6 and, below, key 58.
                        encoded = ""
                        length = "".length
                        chunkLength = 6.toChar()
                        index = -1
                    }

                    key = 58
                    chunk = encoded.substring(++index, index + chunkLength.code)
                    part = 0
                }
            }

            strings7 = table as Array<String>

        }

        private fun decodeString6(key: Int, chars: CharArray): String {
            val result: CharArray = chars
            val size = chars.size
            for (i in 0 until size) {
                // The mask combines the seven-step cycle with the key. At position 0 it is 125 xor
                // 9 = 116 in the first part and 125 xor 58 = 71 in the second.
                result[i] = result[i].code.xor(
                    when (i % 7) {
                        0 -> 125
                        1 -> 111
                        2 -> 47
                        3 -> 112
                        4 -> 98
                        5 -> 5
                        else -> 104
                    }.xor(key)
                ).toChar()
            }

            // The array is changed in place, and interning lets equal entries share one String
            // instance.
            return String(result).intern()
        }

        private fun xorChars(text: String): CharArray {
            val chars: CharArray = text.toCharArray()
            if (chars.size < 2) {
                // Chunks shorter than two characters get an extra XOR with 104, the same value the
                // cycle uses at position 6.
                chars[0] = chars[0].code.xor(104).toChar()
            }

            return chars
        }
    }
}
