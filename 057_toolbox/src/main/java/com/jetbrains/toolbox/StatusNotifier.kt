/*
 * Forwards server information to SelfApi.sendMessage under a fixed message name, the second of
 * three strings decoded once when the companion object initialises. Decoding splits a block into
 * chunks whose lengths are stored in the char before each chunk. It then XORs every char with key
 * 64 combined with a mask chosen by index mod 7.
 */
package com.jetbrains.toolbox

class StatusNotifier(private val selfApi: SelfApi) {
    companion object {
        private val decryptedStrings: Array<String> = initStrings()

        // Splits the encoded block into length-prefixed chunks and decodes each one
        @Suppress("UNCHECKED_CAST")
        private fun initStrings(): Array<String> {
            val decryptedStrings = arrayOfNulls<String>(3)
            var count = 0
            val data = ""
            val length = data.length
            var chunkLength = '/'.code
            var position = -1
            while (true) {
                position++
                decryptedStrings[count++] =
                    decodeString(64, prepareChars(data.substring(position, position + chunkLength)))
                // This moves past the chunk. If data remains, the char here holds the next chunk's
                // length, and the next increment steps over it.
                position += chunkLength
                if (position >= length) {
                    break
                }
                chunkLength = data[position].code
            }
            return decryptedStrings as Array<String>
        }

        /**
         * For example, index 0 uses 64 xor 109 = 45, and index 7 wraps back to that same mask.
         */
        private fun decodeString(key: Int, cs: CharArray): String {
            var index = 0
            val length = cs.size
            while (index < length) {
                val ch = cs[index]
                val mask: Int

                when (index % 7) {
                    0 -> mask = 109
                    1 -> mask = 61
                    2 -> mask = 7
                    3 -> mask = 126
                    4 -> mask = 122
                    5 -> mask = 17
                    else -> mask = 33
                }

                cs[index] = (ch.code xor (key xor mask)).toChar()

                index++
            }
            return String(cs).intern()
        }

        private fun prepareChars(s: String): CharArray {
            val cs = s.toCharArray()
            // Only one-char chunks get the extra XOR with '!'.
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor '!'.code).toChar()
            }
            return cs
        }
    }
    /**
     * Whatever sendMessage returns becomes invoke's result.
     */
    suspend operator fun invoke(serverInfo: ServerInfo) = selfApi.sendMessage(decryptedStrings[1], serverInfo)
}
