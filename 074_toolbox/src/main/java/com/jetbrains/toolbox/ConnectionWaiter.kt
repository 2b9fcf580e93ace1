/*
 * Suspends a caller until the progress reporter it wraps reports a connection; the companion
 * separately builds a private string table at class load from length-prefixed chunks, each
 * XOR-decoded.
 */
package com.jetbrains.toolbox

class ConnectionWaiter(
    private val loader: ProgressReporter,
) {
    /**
     * Returns only when loader.awaitConnection() returns, and passes on any exception it throws.
     */
    suspend fun run() {
        loader.awaitConnection()
    }

    companion object {
        private val strings: Array<String?>

        // Decodes the obfuscated string table.
        init {
            val decoded = arrayOfNulls<String>(2)
            var count = 0
            val encoded = ""
            val length = encoded.length
            var chunkLength = 10
            var index = -1
            while (true) {
                index++
                decoded[count++] = decodeString(14, decodeChars(encoded.substring(index, index + chunkLength)))
                index += chunkLength
                if (index >= length) {
                    break
                }
                // The character just after a chunk holds the next chunk's length as its char code;
                // the loop's index++ then steps past it.
                chunkLength = encoded[index].code
            }
            strings = decoded
        }

        private fun decodeChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 72).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // Masks cycle every 7 positions and are XORed with key; with key 14, position 8
                // uses 14 xor 105 = 103.
                val mask = when (index % 7) {
                    0 -> 11
                    1 -> 105
                    2 -> 75
                    3 -> 7
                    4 -> 58
                    5 -> 57
                    else -> 72
                }

                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }

            return String(chars).intern()
        }
    }
}
