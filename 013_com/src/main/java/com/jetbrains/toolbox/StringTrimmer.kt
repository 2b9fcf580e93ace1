/*
 * Shared string transform that trims leading and trailing whitespace, then removes every
 * occurrence of a decoded substring. The substrings are filled once, at object initialisation, by
 * cutting a packed source into length-prefixed slices and decoding each with factor 5. invoke
 * reads only strings[0].
 */
package com.jetbrains.toolbox

private object StringTrimmer : Function1<String, String> {

    // Decodes the packed string literals used by this class.
    private val strings = run {
        val strings = Array(2) { "" }
        var stringsIndex = 0
        // Only the first slice has a fixed length; each later length is the char code that follows
        // the previous slice.
        var decodeLength = 2
        var decodeIndex = -1
        val original = ""
        val originalLength = original.length
        while (true) {
            decodeIndex++
            val decoded = decodeString(
                5,
                xorKeyChars(
                    original.substring(
                        decodeIndex,
                        decodeIndex + decodeLength
                    )
                )
            )
            strings[stringsIndex++] = decoded
            decodeIndex += decodeLength
            // The loop stops when the index passes the end of the source, so the number of slices
            // depends on the source's contents.
            if (decodeIndex < originalLength) {
                decodeLength = original[decodeIndex].code
            } else {
                break
            }
        }
        strings
    }

    /**
     * trim runs before any removal, so whitespace exposed by removing a substring is kept. For
     * example, ' a-b ' is first trimmed to 'a-b', and the result is not trimmed again after
     * replace.
     */
    override fun invoke(text: String): String =
        text.trim().replace(strings[0], "").replace("", "")

    private fun xorKeyChars(keyChars: String): CharArray {
        val chars = keyChars.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 116).toChar()
        }
        return chars
    }

    /**
     * Index 10 uses the key for 3, since keys repeat every seven chars. Each char is XORed with 5
     * XOR that key.
     */
    private fun decodeString(decodeFactor: Int, chars: CharArray): String {
        var index = 0
        while (true) {
            if (index >= chars.size) return String(chars).intern()
            var char = chars[index]
            val key = when (index % 7) {
                0 -> 106
                1 -> 41
                2 -> 79
                3 -> 72
                4 -> 2
                5 -> 102
                else -> 116
            }
            var xorChar = decodeFactor xor key
            var decodedChar = char.code xor xorChar
            val s18Chars = decodedChar.toChar()
            chars[index++] = s18Chars
        }
    }
}
