/*
 * Trims a string, removes every occurrence of the second decoded string, then applies a further
 * replace. The two strings are decoded once in the object initializer from length-prefixed text
 * with base key 31.
 */
package com.jetbrains.toolbox

internal object StringNormalizer : Function1<String?, String?> {
    override fun invoke(string: String?): String {
        val normalized = string?.trim()?.toString()
            ?.replace(strings[1], "")
            ?.replace("", "")
        // A null input arrives here as null and fails this !!, so callers must pass a non-null
        // string.
        return normalized!!
    }

    /**
     * This empty default is assigned before the init block below replaces it, because object
     * initializers run in textual order.
     */
    private var strings : Array<String> = emptyArray()

    init {
        val decoded = arrayOfNulls<String>(2)
        var count = 0
        val encoded = ""
        val encodedLength = encoded.length
        // The first chunk is 28 characters. Each later length comes from the prefix character
        // before its chunk.
        var chunkLength = 28
        var position = -1

        // Each chunk is prefixed by its length
        while (true) {
            position++
            decoded[count++] = decodeString(31, toXorChars(encoded.substring(position, position + chunkLength)))
            position += chunkLength

            if (position >= encodedLength) break
            chunkLength = encoded[position].code
        }
        @Suppress("UNCHECKED_CAST")
        val result = decoded as Array<String>
        strings = result
    }

    private fun toXorChars(s: String): CharArray {
        val c = s.toCharArray()
        // Only a single-character chunk gets this extra XOR with 0x42.
        if (c.size < 2) {
            c[0] = (c[0].code xor 0x42).toChar()
        }
        return c
    }

    private fun decodeString(i: Int, cs: CharArray): String {
        for (index in cs.indices) {
            // For example, index 5 XORs with 31 xor 0x11, and index 12 uses the same pattern value
            // again.
            cs[index] = (cs[index].code xor (i xor when (index % 7) {
                0    -> 0x6c
                1    -> 0x1D
                2    -> 0x40
                3    -> 0x60
                4    -> 0x5D
                5    -> 0x11
                else -> 0x42
            })).toChar()
        }
        return cs.concatToString().intern()
    }
}
