/*
 * Holds two string lists, items and tags, that default to empty and drive equality, hashing and
 * text form together. The decoding constructor fills in an empty list for any field the input
 * lacked. The companion's write omits empty lists unless the encoder asks for defaults, so missing
 * and empty lists round-trip to the same value. A string table unscrambled at class load supplies
 * the toString labels.
 */
package com.jetbrains.toolbox.model

import com.jetbrains.toolbox.Marker
import c.b.Serializable
import c.b.b.SerialDescriptor
import c.b.c.CompositeEncoder
import c.b.d.ArrayListSerializer
import c.b.d.SerializationConstructorMarker
import c.b.d.StringSerializer

@Serializable
class StringLists(
    private val items: List<String> = emptyList(),
    val tags: List<String> = emptyList()
) {
    /**
     * Forwards to the private constructor with ToolboxItem.markers(). If markers is null, both
     * lists become empty even when they were decoded. For example, seen1 = 1 with markers present
     * keeps items and empties tags.
     */
    constructor(
        seen1: Int,
        items: List<String>?,
        tags: List<String>?,
        serializationConstructorMarker: SerializationConstructorMarker?
    ) : this(seen1, items, tags, ToolboxItem.markers())

    // Fields absent from the input fall back to empty lists
    private constructor(
        seen1: Int,
        items: List<String>?,
        tags: List<String>?,
        markers: Array<Marker>?
    ) : this(
        if ((seen1 and 1) != 0 && markers != null) items!! else emptyList(),
        if ((seen1 and 2) != 0 && markers != null) tags!! else emptyList()
    )

    /**
     * Builds label, items, label, tags from table entries 4 and 6.
     */
    override fun toString(): String {
        val builder = StringBuilder()
        return builder.append(strings[4]).append(this.items).append(strings[6]).append(this.tags).append("").toString()
    }

    /**
     * Combines both lists' hashes so equal instances hash alike, as equals compares the same two
     * lists.
     */
    override fun hashCode(): Int {
        val result = this.items.hashCode() * 31 + this.tags.hashCode()
        return result
    }

    /**
     * Identity returns true first; otherwise both lists must be equal element by element.
     */
    override fun equals(other: Any?): Boolean {
        if (this !== other) {
            if (other is StringLists) {
                if (this.items == other.items && this.tags == other.tags) {
                    return true
                }
            }

            return false
        }
        return true
    }

    companion object {
        // String table, unscrambled once when the class is initialized
        private val strings: Array<String> = run {
            val table = Array(7) { "" }
            var count = 0
            var source = ""
            var sourceLength = source.length
            var chunkLength = 10
            var position = -1
            var key = 67
            var secondPass = false
            // Chunk lengths come from the character after each chunk. After the first source ends,
            // one second pass runs with key 31 and starting length 4.
            while (true) {
                position++
                table[count++] = unscramble(key, toScrambledChars(source.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < sourceLength) {
                    chunkLength = source[position].code
                } else if (!secondPass) {
                    source = ""
                    sourceLength = source.length
                    chunkLength = 4
                    position = -1
                    key = 31
                    secondPass = true
                } else {
                    break
                }
            }
            table
        }

        @JvmStatic
        fun write(self: StringLists, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            // An empty list is skipped unless the encoder asks for defaults, relying on decoding
            // to restore it as empty.
            if (self.items != emptyList<String>() || output.shouldEncodeElementDefault(
                    serialDesc,
                    0
                )
            ) {
                // Lists are written through ArrayListSerializer of strings, so element order is
                // kept.
                output.encodeSerializableElement(serialDesc, 0, ArrayListSerializer(StringSerializer), self.items)
            }

            if (self.tags != emptyList<String>() || output.shouldEncodeElementDefault(
                    serialDesc,
                    1
                )
            ) {
                output.encodeSerializableElement(serialDesc, 1, ArrayListSerializer(StringSerializer), self.tags)
            }
        }

        @JvmStatic
        private fun toScrambledChars(text: String): CharArray {
            val chars = text.toCharArray()
            // Only one-character chunks get this preliminary XOR with 0xe.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xe).toChar()
            }

            return chars
        }

        @JvmStatic
        private fun unscramble(key: Int, chars: CharArray): String {
            // The key is combined with one of seven masks chosen by index % 7 and XORed into each
            // character.
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 87
                    1 -> 68
                    2 -> 2
                    3 -> 32
                    4 -> 80
                    5 -> 2
                    else -> 14
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }

            return String(chars).intern()
        }
    }
}
