/*
 * Posts a token request. invoke builds a TokenRequest from the identity of the ApiClient's state
 * and the given value, then posts it with entry 2 of a decoded string table as the first argument.
 * The table is decoded once on companion init, so invoke relies on that walk having filled all
 * three entries.
 */
package com.jetbrains.toolbox

internal class SelfApiCall(
    private val apiClient: ApiClient
) {

    suspend operator fun invoke(value: String) {
        // Although it is named body, this table entry is passed as the first argument to post, and
        // the TokenRequest is the second.
        val body = strings[2]
        val payload = TokenRequest(ApiClient.stateOf(apiClient).identity(), value)

        apiClient.post(body, payload)
    }

    companion object {
        // Encoded table: each chunk is followed by the length of the next one
        private val strings: Array<String> = run {
            val array = arrayOfNulls<String>(3)
            var i = 0
            val encoded = ""
            val length = ""
                .length
            var currentSubstrLength = '\n'.code
            var position = -1

            while (true) {
                position++
                val substr = encoded.substring(position, position + currentSubstrLength)

                val decoded = decode(
                    16,
                    substr.toCharArray().apply {
                        if (size < 2) {
                            this[0] = (this[0].code xor 0x4c).toChar()
                        }
                    }
                )
                array[i++] = decoded

                position += currentSubstrLength
                // The walk stops when position reaches the table length. Otherwise the char at
                // position gives the next chunk's length.
                if (position >= length) {
                    break
                }
                currentSubstrLength = encoded[position].code
            }
            array
        } as Array<String>

        private fun decode(seed: Int, chars: CharArray): String {
            val length = chars.size
            var index = 0
            while (length > index) {
                val slot = index % 7
                // Slot 0 falls through to the last else-if and gets 108, and slot 6 gets 76. For
                // example, index 7 gives slot 0 and key 108, which is XORed with seed 16.
                val key = if (slot == 1) 48 else if (slot == 2) 16 else if (slot == 3) 113 else if (slot == 4) 32 else if (slot == 5) 107 else if (slot != 6) 108 else 76
                chars[index] = (seed xor key xor chars[index].code).toChar()
                index++
            }
            return String(chars).intern()
        }
    }
}
