/*
 * Answers flag and option queries over a fixed argument array by comparing entries with literals
 * from STRINGS, which the companion decodes once when the class loads. Flags are plain membership
 * tests, while option values come from the entry right after the option, through findMapped.
 */
package com.jetbrains.toolbox

class ArgumentParser(val arguments: Array<String>) {
    private companion object {
        // Strings are kept encoded and decoded once when the class loads.
        private val STRINGS: Array<String> = decodeStrings(9, "", 9, 76, "", 14, 30)

        private fun decodeStrings(
            count: Int,
            first: String, firstLength: Int, firstKey: Int,
            second: String, secondLength: Int, secondKey: Int,
        ): Array<String> {
            val result = arrayOfNulls<String>(count)
            var index = 0
            // Chunks from the first source fill result from index 0, and the second source
            // continues where the first stopped, so count must equal the total number of chunks.
            for ((data, initialLength, key) in listOf(
                Triple(first, firstLength, firstKey),
                Triple(second, secondLength, secondKey),
            )) {
                var chunkLength = initialLength
                var position = 0
                while (true) {
                    result[index++] = decode(key, data.substring(position, position + chunkLength))
                    position += chunkLength
                    if (position >= data.length) break
                    // Each further chunk is preceded by its length.
                    chunkLength = data[position].code
                    position++
                }
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun decode(key: Int, text: String): String {
            val chars = text.toCharArray()
            // A one-char chunk gets an extra XOR with 0x51 before the cyclic masks below.
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x51).toChar()
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 121
                    1 -> 63
                    2 -> 37
                    3 -> 37
                    4 -> 39
                    5 -> 105
                    else -> 81
                }
                // Each char is XORed with key xor a mask chosen by its position mod 7; with key 76
                // the char at position 0 uses 76 xor 121 = 53. Applying the same XOR again
                // restores the input.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    fun hasHelp() = STRINGS[3] in arguments

    fun hasVersion() = STRINGS[1] in arguments

    fun hasVerbose() = STRINGS[2] in arguments

    fun hasDryRun() = STRINGS[8] in arguments

    fun hasForce() = STRINGS[6] in arguments

    fun hasQuiet() = STRINGS[5] in arguments

    val value get() = arguments.findValue(STRINGS[4]).orEmpty()

    /**
     * toLong throws NumberFormatException on non-numeric text, so only a missing value yields 0L.
     */
    val longValue get() = arguments.findMapped(STRINGS[7]) {
        it.toLong()
    } ?: 0L


    private fun Array<String>.findValue(option: String) = findMapped(option, { it })

    private fun <T> Array<String>.findMapped(option: String, transform: (String)->T) : T? {
        val indexOf = indexOf(option)
        // Returns null when the option is absent (-1), sits at index 0, or is last with nothing
        // after it; for ["a", "-n", "5"] indexOf is 1 and lastIndex is 2, so transform gets "5".
        return if (indexOf <= 0 || indexOf >= lastIndex) null else transform(this[indexOf + 1])
    }

}
