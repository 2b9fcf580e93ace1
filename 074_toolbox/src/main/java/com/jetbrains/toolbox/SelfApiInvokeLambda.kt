/*
 * Sends a request to apiHost carrying the given value and the session's client id, addressed by a
 * name taken from a table of strings. The table is decoded lazily, once, by splitting packed data
 * into chunks and XOR-decoding each chunk.
 */
package com.jetbrains.toolbox

class SelfApiInvokeLambda(val apiHost: ApiHost) {
    @Suppress("unused")
    suspend operator fun invoke(value: String) {
        // Only the second decoded entry is used here.
        val s = strings[1]
        apiHost.request(s, RequestData(apiHost.session.clientId(), value))
    }

    companion object {
        // The packed data holds length-prefixed chunks, each decoded on its own
        private val strings: Array<String> by lazy {
            val result = Array(3) { "" }
            var index = 0
            val data = ""
            val length = "".length
            var chunk = 10
            var pos = -1
            // The first chunk is 10 chars long, so it covers data[0 until 10]. The char right
            // after each chunk gives the next length as its code, so data[10].code = n makes the
            // next chunk data[11 until 11 + n]. The loop stops once pos reaches the data length,
            // and index must stay below 3.
            while (true) {
                pos++
                result[index++] = decryptString(73, toXorChars(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= length) break
                chunk = data[pos].code
            }
            result
        }

        private fun toXorChars(it: String): CharArray {
            val result = it.toCharArray()
            if (result.size < 2) {
                result[0] = (result[0].code xor 29).toChar()
            }
            return result
        }

        /**
         * Keys repeat every 7 positions, and XOR with seed xor key is its own inverse, so applying
         * it twice restores the input.
         */
        private fun decryptString(seed: Int, chars: CharArray): String {
            val length = chars.size
            for (pos in 0 until length) {
                val key = 
                when (pos % 7) {
                    0 -> 98
                    1 -> 27
                    2 -> 17
                    3 -> 61
                    4 -> 46
                    5 -> 50
                    else -> 29
                }
                chars[pos] = (chars[pos].code xor (seed xor key)).toChar()
            }
             return String(chars).intern()
        }
    }
}
