package com.jetbrains.toolbox

/**
 * Holds named data with actual bytes.
 */
public class NamedData(public val data: ByteArray, public val name: String) {
    private companion object {
        // The encoded block is split into length-prefixed pieces, each decoded with the same key.
        private val strings: Array<String> = run {
            val table = Array(2) { "" }
            val block = ""
            var count = 0
            var length = 4
            var position = 0
            while (true) {
                table[count++] = decodeChars(125, prepareChars(block.substring(position, position + length)))
                position += length
                if (position >= block.length) break
                length = block[position].code
                position++
            }
            table
        }

        // A one-character piece gets its character flipped before decoding.
        private fun prepareChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1e).toChar()
            }
            return chars
        }

        // XORs every character with the key and a mask cycling over seven positions.
        private fun decodeChars(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 15
                    1 -> 21
                    2 -> 86
                    3 -> 65
                    4 -> 1
                    5 -> 51
                    else -> 30
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
