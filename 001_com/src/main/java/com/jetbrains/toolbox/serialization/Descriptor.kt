/*
 * Holds an optional HTML text, serialized under the key full_html, and an optional KeyValue2 meta
 * value, with value equality over both fields. The companion decodes a small string table once
 * when the class loads, and toString places two of its entries between the field values.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class Descriptor(
    @SerialName("full_html")
    private val text: String? = null,
    private val meta: KeyValue2? = null
) {
    override fun toString(): String {
        // Entries 2 and 1 of the table come before text and meta, and a null field prints as null.
        return "${strings[2]}$text${strings[1]}$meta"
    }

    override fun hashCode(): Int {
        // A null field counts as 0, so a descriptor with both fields null hashes to 0.
        return (text?.hashCode() ?: 0) * 31 + (meta?.hashCode() ?: 0)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Descriptor) return false

        if (text != other.text) return false
        if (meta != other.meta) return false

        return true
    }

    companion object {
        private val strings: Array<String>

        // Decodes the packed string table in chunks, each chunk's length stored in front of it.
        init {
            val decoded = Array(5) { "" }
            var count = 0
            var packed = ""
            var packedLength = "".length
            var chunkLength = 10
            // Starts at -1 so the first increment lands on index 0. With length 10 the chunk is
            // [0,10), then position moves to 10, where the next chunk length is read, and the next
            // increment steps past it.
            var position = -1
            outer@ while (true) {
                var key = 19
                position++
                var chunk = packed.substring(position, position + chunkLength)
                var state = -1
                while (true) {
                    // The first source is decoded with key 19 and state -1. State 0 is the second
                    // source with key 92, and it ends by breaking out of both loops.
                    val entry = buildString(key, prepareChars(chunk))
                    when (state) {
                        0 -> {
                            decoded[count++] = entry
                            position += chunkLength
                            if (position < packedLength) {
                                chunkLength = packed[position].code
                            } else {
                                break@outer
                            }
                        }

                        else -> {
                            decoded[count++] = entry
                            position += chunkLength
                            if (position < packedLength) {
                                chunkLength = packed[position].code
                                continue@outer
                            }
                            // The first source is used up, so the cursor is reset for the second
                            // source, whose first chunk is 4 chars long. Control then falls
                            // through to switch the key and state.
                            packed = ""
                            packedLength = "".length
                            chunkLength = 4
                            position = -1
                        }
                    }
                    key = 92
                    position++
                    chunk = packed.substring(position, position + chunkLength)
                    state = 0
                }
            }
            strings = decoded
        }

        private fun prepareChars(s: String): CharArray {
            val cs = s.toCharArray()
            // Only a one-char array gets an extra XOR with 0x79.
            return if (cs.size >= 2) cs else cs.also { cs[0] = (cs[0].code xor 0x79).toChar() }
        }

        private fun buildString(key: Int, cs: CharArray): String {
            for ((j, element) in cs.withIndex()) {
                // The mask repeats every 7 positions, so index 8 reuses index 1's value 87.
                // Interning makes equal results share one instance.
                cs[j] = (element.code xor key xor when (j % 7) {
                    0 -> 61
                    1 -> 87
                    2 -> 19
                    3 -> 18
                    4 -> 62
                    5 -> 65
                    else -> 121
                }).toChar()
            }
            return String(cs).intern()
        }
    }
}
