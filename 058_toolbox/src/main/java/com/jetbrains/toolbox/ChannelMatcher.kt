/*
 * Holds a two-entry string table that is unpacked once, when the object is first loaded, and
 * compares a product name for equality with its second entry.
 */
package com.jetbrains.toolbox

object ChannelMatcher {
    private val strings: Array<String>

    // Unpacks the encoded string table.
    init {
        // The encoded text is a run of chunks. The first chunk is 15 chars long, and each later
        // chunk's length is the char just before it. Decoding stops once the offset reaches the
        // end of the text.
        val table = arrayOfNulls<String>(2)
        val encoded = ""
        var index = 0
        var length = '\u000f'.code
        var offset = -1
        while (true) {
            offset++
            table[index++] = decode(21, prepare(encoded.substring(offset, offset + length)))
            offset += length
            if (offset >= encoded.length) break
            length = encoded[offset].code
        }
        @Suppress("UNCHECKED_CAST")
        strings = table as Array<String>
    }


    fun isExpectedChannel(name: String): Boolean {
        return name == this.strings[1]
    }

    private fun prepare(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 2).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (position in chars.indices) {
            // The mask cycles every seven positions. For example, position 8 takes mask 126, so
            // each char there is XORed with 21 xor 126 = 107.
            val mask = when (position % 7) {
                0 -> 92
                1 -> 126
                2 -> 74
                3 -> 122
                4 -> 58
                5 -> 4
                else -> 2
            }
            chars[position] = (chars[position].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
