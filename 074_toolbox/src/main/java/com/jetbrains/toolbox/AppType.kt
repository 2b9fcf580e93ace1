/*
 * Checks whether an application type string equals one fixed value from a table that the companion
 * fills when the class first loads. The constructor is private, so only code inside this class can
 * create an instance.
 */
package com.jetbrains.toolbox

class AppType private constructor() {

    private companion object {
        private val strings: Array<String> = decodeStrings()

        // Strings are stored encoded and decoded once when the class loads.
        private fun decodeStrings(): Array<String> {
            // Two slots are filled, but isAppType reads only entry 1.
            val result = arrayOfNulls<String>(2)
            var count = 0
            val encoded = ""
            val length = encoded.length
            // Each chunk after the first is preceded by one character whose code gives its length;
            // pos++ steps over that character.
            var chunk = '\u000f'.code
            var pos = -1
            while (true) {
                pos++
                result[count++] = decode(44, unmask(encoded.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= length) {
                    break
                }
                chunk = encoded[pos].code
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x34).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // Key 44 is XORed with a salt that repeats every seven positions; at index 7 the
                // salt is 61, so that character is XORed with 44 xor 61 = 17.
                val salt = when (index % 7) {
                    0 -> 61
                    1 -> 96
                    2 -> 106
                    3 -> 66
                    4 -> 97
                    5 -> 110
                    else -> 52
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }

    fun isAppType(applicationType: String): Boolean {
        // Strings are compared by content with ==, so an equal string built elsewhere also
        // matches.
        return applicationType == strings[1]

    }
}
