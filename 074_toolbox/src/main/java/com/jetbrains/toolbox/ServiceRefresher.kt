/*
 * Sends the host one command whose text is the second of three strings decoded when the companion
 * initialises; the Unit argument carries no data. Decoding splits a length-prefixed blob into
 * chunks and XORs each char with the key combined with a mask that cycles every seven positions.
 */
package com.jetbrains.toolbox

class ServiceRefresher(private val host: ApiHost) {
    suspend operator fun invoke(unit: Unit) {
        host.dispatchCommand(strings[1])
    }
    companion object {
        private val strings: Array<String> = decryptStrings("", 10, 40, 3)

        // Walks the encoded blob chunk by chunk; each chunk's length is stored in the char before it
        @Suppress("UNCHECKED_CAST")
        private fun decryptStrings(encoded: String, firstChunk: Int, key: Int, count: Int): Array<String> {
            // count fixes the array size, and the loop writes one slot per chunk until pos reaches
            // the blob's end. The final cast is unchecked, so it does not inspect the slots.
            val result = arrayOfNulls<String>(count)
            var index = 0
            var chunk = firstChunk
            var pos = -1
            while (true) {
                pos++
                result[index++] = decode(key, flipSingleChar(encoded.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= encoded.length) {
                    break
                }
                chunk = encoded[pos].code
            }
            return result as Array<String>
        }

        private fun flipSingleChar(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1d).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 17
                    1 -> 59
                    2 -> 115
                    3 -> 100
                    4 -> 78
                    5 -> 52
                    else -> 29
                }
                // The mask choice wraps around: the char at index 9 uses the mask for 9 % 7 = 2,
                // the same one as index 2.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
