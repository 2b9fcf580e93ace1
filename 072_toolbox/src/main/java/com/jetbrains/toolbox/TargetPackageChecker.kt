/*
 * Checks a publisher string against one entry of a two-slot string table that is built once when
 * the class loads. decodeStrings walks the encoded data one chunk at a time, toChars turns each
 * chunk into a char array, and decode XORs every char in place before interning the result.
 */
package com.jetbrains.toolbox

class TargetPackageChecker {
    fun isTargetPackage(publisher: String): Boolean {
        // Matching is exact and case-sensitive, and only slot 1 of the table is compared.
        return publisher == strings[1]
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Each chunk of the encoded data is preceded by a char holding its length.
        private fun decodeStrings(): Array<String> {
            val data = ""
            val table = arrayOfNulls<String>(2)
            var index = 0
            var chunkLength = '\u000f'.code
            // Position starts at -1 so that the first increment lands on 0. After each chunk,
            // position points at the next chunk's length char, which the increment at the top of
            // the loop then steps past.
            var position = -1
            while (true) {
                position++
                table[index++] = decode(25, toChars(data.substring(position, position + chunkLength)))
                position += chunkLength
                if (position >= data.length) {
                    break
                }
                chunkLength = data[position].code
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            // A one-char chunk gets an extra XOR before decode, on top of the usual mask.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x65).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 47
                    1 -> 90
                    2 -> 123
                    3 -> 17
                    4 -> 27
                    5 -> 104
                    else -> 101
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
