/*
 * Pairs two string lists, names and labels, each defaulting to an empty list, for serialization.
 * The synthetic constructor takes a bit mask of the elements a decoder found and substitutes an
 * empty list for each missing one. The writeSelf method writes each list only when it is non-empty
 * or the encoder asks for default values. The toString method takes its labels from a companion
 * string table built in two decoding passes.
 */
package com.jetbrains.toolbox.serialization

import c.b.Serializable
import c.b.b.SerialDescriptor
import c.b.c.CompositeEncoder
import c.b.d.ArrayListSerializer
import c.b.d.SerializationConstructorMarker
import c.b.d.StringSerializer
import kotlin.jvm.JvmStatic

@Serializable
data class StringListPair(val names: List<String> = emptyList(), val labels: List<String> = emptyList())
{
    /**
     * Bit 1 marks names and bit 2 marks labels. For example, mask 2 gives names = emptyList() and
     * keeps labels as decoded.
     */
    @Deprecated(message = "This synthesized declaration should not be used directly", replaceWith = ReplaceWith(expression = ""), level = DeprecationLevel.HIDDEN)
    constructor(seen1: Int, names: List<String>?, labels: List<String>?, serializationConstructorMarker: SerializationConstructorMarker?) : this(
        if ((seen1 and 1) != 0) names!! else emptyList(),
        if ((seen1 and 2) != 0) labels!! else emptyList()
    )

    override fun toString(): String
    {
        return StringBuilder().append(strings[2]).append(names).append(strings[1]).append(labels).append("").toString()
    }

    companion object
    {
        private val strings: Array<String> = decodeTable()

        @JvmStatic
        fun writeSelf(self: StringListPair, output: CompositeEncoder, serialDesc: SerialDescriptor)
        {
            // The comparison uses list equality, so any empty list counts as the default and is
            // skipped unless shouldEncodeElementDefault returns true.
            if (self.names != emptyList<String>() || output.shouldEncodeElementDefault(serialDesc, 0))
            {
                // Both lists are written with an ArrayListSerializer of StringSerializer, at
                // element indices 0 and 1.
                output.encodeSerializableElement(serialDesc, 0, ArrayListSerializer(StringSerializer), self.names)
            }
            if (self.labels != emptyList<String>() || output.shouldEncodeElementDefault(serialDesc, 1))
            {
                output.encodeSerializableElement(serialDesc, 1, ArrayListSerializer(StringSerializer), self.labels)
            }
        }

        private fun unmask(s: String): CharArray
        {
            val chars = s.toCharArray()
            // Only single-character inputs are altered, by an XOR with 0x2c.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x2c).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String
        {
            // The mask repeats every seven positions and is combined by XOR with the key for the
            // current pass.
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 30
                    1 -> 98
                    2 -> 9
                    3 -> 10
                    4 -> 120
                    5 -> 45
                    else -> 44
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

        // Builds the string table from two encoded blobs of length-prefixed chunks.
        @Suppress("UNCHECKED_CAST")
        private fun decodeTable(): Array<String>
        {
            // The table holds seven entries, filled in order. The first pass uses key 11 and a
            // first chunk length of 4, and the second uses key 89 and a first chunk length of 6.
            val table = arrayOfNulls<String>(7)
            var index = 0
            var blob = ""
            var length = blob.length
            var chunk = 4
            var pos = -1
            var secondPass = false
            while (true) {
                val key = if (secondPass) 89 else 11
                pos++
                table[index++] = decode(key, unmask(blob.substring(pos, pos + chunk)))
                pos += chunk
                // A character after the chunk means another chunk follows, and its code gives that
                // chunk's length.
                if (pos < length) {
                    chunk = blob[pos].code
                    continue
                }
                if (secondPass) {
                    return table as Array<String>
                }
                blob = ""
                length = blob.length
                chunk = 6
                pos = -1
                secondPass = true
            }
        }
    }
}
