/*
 * Builds the File for a fixed entry name, taken from a decoded string table, inside a context's
 * canonical location directory. The companion decodes the table once, when the class is first
 * used. It cuts the encoded string into length-prefixed chunks, XORs a one-char chunk with 0x48,
 * and then XORs every char with key 51 combined with a mask that cycles every seven positions.
 */
package com.jetbrains.toolbox

import java.io.File

class ItemDirectoryLocator private constructor() {

    fun locate(context: AppContext): File {
        val directory = context.getLocation().getCanonicalDirectory()
        // Only the path is built; the file is neither created nor checked, so the result may not
        // exist.
        val file = File(directory, STRINGS[1])
        return file
    }

    companion object {
        // String table: length-prefixed chunks, each XOR-decoded with a per-class key.
        private val STRINGS: Array<String> = decodeStrings()

        private fun decodeStrings(): Array<String> {
            val strings = Array(2) { "" }
            var count = 0
            val encoded = ""
            val length = encoded.length
            var chunkLength = 4
            var offset = -1
            while (true) {
                offset++
                strings[count++] = decode(51, unmask(encoded.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= length) {
                    break
                }
                chunkLength = encoded[offset].code
            }
            return strings
        }

        private fun unmask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x48).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 74
                    1 -> 14
                    2 -> 28
                    3 -> 31
                    4 -> 48
                    5 -> 24
                    else -> 72
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
