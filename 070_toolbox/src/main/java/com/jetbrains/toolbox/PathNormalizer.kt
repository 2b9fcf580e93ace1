/*
 * Normalizes a string by trimming the whitespace around it and deleting every occurrence of entry
 * 0 of a two-entry string table. The table is built once, when the object initializes. The code
 * reads an encoded string in chunks, where the character after each chunk gives the next chunk's
 * length, and passes each chunk through unmask and decode with key 108.
 */
package com.jetbrains.toolbox

internal object PathNormalizer : Function1<String, String> {
      override operator fun invoke(input: String): String  {
        val text = input
        // Trimming comes first, so text at the edges is removed only after the surrounding
        // whitespace is gone.
        return text.trim().replace(strings[0], "").replace("", "")
    }

    // Decoded string constants of this object
    @Suppress("UNCHECKED_CAST")
    private val strings: Array<String> = run {
        val decoded = arrayOfNulls<String>(2)
        var count = 0
        val encoded = ""
        // The first chunk is 2 characters long and has no length character in front of it.
        var chunkLength = 2
        var position = -1
        while (true) {
            position++
            decoded[count++] = decode(108, unmask(encoded.substring(position, position + chunkLength)))
            position += chunkLength
            if (position >= encoded.length) break
            chunkLength = encoded[position].code
        }
        decoded as Array<String>
    }

    private fun unmask(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            // Only a one-character chunk gets this XOR with 0x69.
            chars[0] = (chars[0].code xor 0x69).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // Example: index 4 gives mask 16, so with key 108 the character is XORed with 108 xor
            // 16 = 124.
            val mask = when (index % 7) {
                0 -> 5
                1 -> 113
                2 -> 121
                3 -> 121
                4 -> 16
                5 -> 84
                else -> 105
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
