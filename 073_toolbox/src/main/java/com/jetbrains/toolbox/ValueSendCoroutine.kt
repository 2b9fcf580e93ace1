/*
 * Sends its UpdateCheckRequest input as the message through selfApi.send under a method name taken
 * from a string table. The companion object decodes that table from length-prefixed chunks,
 * passing each through mask and then decode.
 */
package com.jetbrains.toolbox

private class ValueSendCoroutine(
    private val selfApi: SelfApi
) {
    suspend operator fun invoke(input: UpdateCheckRequest) {
        selfApi.send(
            methodName = strings[1],
            message = input
        )
    }

    private companion object {
        // Encoded string table, decoded once when the class is loaded
        private val strings: Array<String> = decodeTable()

        private fun decodeTable(): Array<String> {
            val table = arrayOfNulls<String>(3)
            var index = 0
            val encoded = ""
            val length = encoded.length
            // The first chunk's length is 10; each later chunk is preceded by one character whose
            // code gives its length.
            var chunkLength = '\n'.code
            var position = -1
            while (true) {
                position++
                table[index++] = decode(28, mask(encoded.substring(position, position + chunkLength)))
                // Moves past the chunk, so position either reaches the end or points at the next
                // length character.
                position += chunkLength
                if (position >= length) {
                    break
                }
                chunkLength = encoded[position].code
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun mask(text: String): CharArray {
            val chars = text.toCharArray()
            // Only a single-character chunk is altered, with its character XORed with 0x22.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x22).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                // Salt repeats every 7 positions; at position 8 it is 35, so 28 xor 35 = 63 is
                // XORed in.
                val salt = when (position % 7) {
                    0 -> 99
                    1 -> 35
                    2 -> 57
                    3 -> 44
                    4 -> 114
                    5 -> 94
                    else -> 34
                }
                chars[position] = (chars[position].code xor (key xor salt)).toChar()
            }
            // Interning returns the canonical instance, so equal decoded strings share one object.
            return String(chars).intern()
        }
    }
}
