/*
 * Builds a JAXP Transformer with six output properties whose names and values come from a string
 * table that is unpacked once, when the object initializes. Unpacking splits packed text into
 * segments, and each segment is decoded by xoring its chars with the call's key combined with a
 * mask that repeats every seven chars. Each call to invoke creates a new Transformer.
 */
package com.jetbrains.toolbox

import javax.xml.transform.Transformer
import javax.xml.transform.TransformerFactory

internal object XmlTransformerFactory : () -> Transformer {

    override fun invoke(): Transformer {
        return TransformerFactory.newInstance().newTransformer().apply {
            setOutputProperty(
                strings[3],
                strings[5]
            )
            setOutputProperty(
                strings[8],
                strings[0]
            )
            setOutputProperty(
                strings[1],
                strings[7]
            )
            setOutputProperty(
                strings[6],
                strings[9]
            )
            setOutputProperty(
                strings[2],
                strings[4]
            )
            setOutputProperty(
                strings[10],
                ""
            )
        }
    }

    /**
     * invoke reads indices 0 to 10, so all eleven slots must be filled.
     */
    private val strings: Array<String> = unpackStrings()

    private fun unpackStrings(): Array<String> {
        val strings = arrayOfNulls<String>(11)
        var count = 0
        // The first run starts at slot 0 and returns the next free slot, where the second run
        // continues.
        count = unpackSegments("", 3, 79, strings, count)
        unpackSegments("", 5, 30, strings, count)

        // The cast holds only if both runs together filled every slot.
        @Suppress("UNCHECKED_CAST")
        return strings as Array<String>
    }

    // Each packed blob is a run of segments; after every segment a char holds the next segment's length
    private fun unpackSegments(packed: String, firstLength: Int, key: Int, into: Array<String?>, start: Int): Int {
        var count = start
        var length = firstLength
        var position = 0
        while (true) {
            into[count++] = decodeString(key, decodeChars(packed.substring(position, position + length)))
            position += length
            // The last segment has no trailing length char, so reaching the end stops the loop.
            if (position >= packed.length) {
                return count
            }
            length = packed[position].code
            position++
        }
    }

    private fun decodeChars(value: String): CharArray {
        val chars = value.toCharArray()
        if (chars.size < 2) {
            // A one-char segment gets an extra xor before the main decoding.
            chars[0] = (chars[0].code xor 0x69).toChar()
        }
        return chars
    }

    private fun decodeString(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 40
                1 -> 24
                2 -> 108
                3 -> 56
                4 -> 104
                5 -> 19
                else -> 105
            }
            // With key 79 at index 0, the char is xored with 79 xor 40 = 103.
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }

}
