/*
 * Rebuilds two tag strings from a length-prefixed encoded string when the object is first
 * initialized. Each chunk passes through prepare and then decode, and the results are stored in
 * order for the getters to return.
 */
package compose.components

internal object DialogTestTags {
    // Tag strings are stored encoded and decoded once when the object loads
    private val tags: Array<String> = Array(2) { "" }

    init {
        val encoded = ""
        val length = encoded.length
        // The first chunk is 13 characters long. Each later chunk's length is read from the single
        // character just after the previous chunk, and the next iteration's increment steps past
        // that prefix.
        var chunkLength = '\r'.code
        var index = -1
        var slot = 0
        while (true) {
            index++
            tags[slot++] = decode(105, prepare(encoded.substring(index, index + chunkLength)))
            index += chunkLength
            if (index >= length) {
                break
            }
            chunkLength = encoded[index].code
        }
    }

    val primaryButton: String
        get() = tags[0]

    val secondaryButton: String
        get() = tags[1]

    private fun prepare(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x47).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (position in chars.indices) {
            // The mask is picked by position modulo 7, so the XOR pattern repeats every seven
            // characters.
            val mask = when (position % 7) {
                0 -> 14
                1 -> 123
                2 -> 8
                3 -> 57
                4 -> 25
                5 -> 110
                else -> 71
            }
            chars[position] = (chars[position].code xor (key xor mask)).toChar()
        }
        // Interning returns the pooled instance for equal strings.
        return String(chars).intern()
    }
}
