/*
 * Gives the file for a product descriptor: the first string-table entry, placed under the
 * canonical path of the descriptor's location. The constructor is private, so instances come only
 * from inside the class. A table of two strings is decoded when the class loads. It is read with
 * key 47 from segments whose lengths come from the char that follows each segment.
 */
package com.jetbrains.toolbox

import java.io.File

class FileLocator private constructor() {

    fun fileFor(descriptor: ProductDescriptor): File {
        // canonicalPath resolves the location against the file system and can throw IOException.
        return File(descriptor.location.canonicalPath, stringTable[0])
    }

    companion object {
        private var stringTable: Array<String> = arrayOf()

        // Decodes the string table from length-prefixed segments.
        init {
            // The first segment is 10 chars long. After each segment, pos points at a length char,
            // unless it has reached the end, which stops the loop. For example, pos goes from -1
            // to 0, chars 0 to 9 are decoded, and pos becomes 10.
            val table = Array(2) { "" }
            var count = 0
            val encoded = ""
            val encodedLength = "".length
            var segmentLength = 10
            var pos = -1
            while (true) {
                pos++
                val decoded = decodeString(47, decodeChars(encoded.substring(pos, pos + segmentLength)))
                table[count++] = decoded
                pos += segmentLength
                if (pos >= encodedLength) {
                    break
                }
                segmentLength = encoded[pos].code
            }
            stringTable = table
        }

        private fun decodeChars(text: String): CharArray {
            val chars = text.toCharArray()
            // Only single-char input is altered, with 0x63.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x63).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            // The mask is chosen by index mod 7, and each char is XORed with 47 xor that mask when
            // the key is 47.
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 63
                    1 -> 72
                    2 -> 120
                    3 -> 125
                    4 -> 73
                    5 -> 17
                    else -> 99
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

}
