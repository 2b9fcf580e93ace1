/*
 * Logs an account out through the ApiClient's channel manager, taking the account id from the
 * request given at construction. load requires that request to be an AccountSwitchSettings,
 * because the cast throws ClassCastException otherwise, before logout is reached. The companion
 * holds a two-entry string table decoded with key 47, which load does not read.
 */
package com.jetbrains.toolbox

internal class SelfApiLoader(
    private val apiClient: ApiClient,
    private val request: BaseRequest
) {
    suspend fun load() {
        val account = (request as AccountSwitchSettings).accountId
        apiClient.channelManager.logout(account)
    }

    private companion object {
        // Encoded chunks; each chunk after the first is prefixed by its length
        private val decodedStrings: Array<String> = run {
            val strings = Array(2) { "" }
            var index = 0
            val encoded = ""
            val length = encoded.length
            var chunkLength = '\n'.code
            var position = -1
            while (true) {
                // After the increment, position points at the first char of the current chunk, and
                // chunkLength gives how far that chunk extends.
                position++
                strings[index++] = decodeChars(47, toXorCharArray(encoded.substring(position, position + chunkLength)))
                position += chunkLength
                if (position >= length) {
                    break
                }
                chunkLength = encoded[position].code
            }
            strings
        }

        /**
         * Decodes a string by XOR-ing each char with the key and a position-dependent mask.
         */
        private fun decodeChars(key: Int, parent: CharArray): String {
            var length = parent.size
            var i = 0
            while (i < length) {
                // Worked value: at i = 0 the applied XOR is 47 xor 0b000010110 = 57. Because XOR
                // is its own inverse, applying the same value twice restores a char.
                val optKey = when (i % 7) {
                    0 -> 0b000010110
                    1 -> 0b000001001
                    2 -> 0b000111010
                    3 -> 0b000010001
                    4 -> 0b001100011
                    5 -> 0b001110100
                    else -> 0b001000011
                }
                parent[i] = (parent[i].code xor (key xor optKey)).toChar()
                i++
            }
            return java.lang.String(parent).intern()
        }

        // Single-char chunks get an extra XOR mask
        private fun toXorCharArray(value: String): CharArray {
            val xorValue = value.toCharArray()
            // Only chunks shorter than two chars take this path, and those are XORed with
            // 0b001000011 before decodeChars runs.
            if (xorValue.size < 2) {
                val hash = 0b001000011 xor xorValue[0].code
                xorValue[0] = hash.toChar()
            }
            return xorValue
        }
    }
}
