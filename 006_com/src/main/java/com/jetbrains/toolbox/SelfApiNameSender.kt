/*
 * Sends a text reply that carries the given input over the API client's event channel, with two
 * entries from a private string table as its first two arguments. The table is filled by two
 * unpack calls with different seeds. The second call's entries land after the first call's in the
 * array, so indices 2 and 3 depend on how many chunks each segment holds.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.handlers.InteropServer

class SelfApiNameSender(private val apiClient: ApiClient) {

    /**
     * The input goes through unchanged as the reply's third argument.
     */
    suspend operator fun invoke(input: String) {
        apiClient.eventChannel.send(
            InteropServer.buildTextReply(
                strings[2],
                strings[3],
                input
            )
        )
    }

    private companion object {
        // Encoded string table in two segments, each with its own seed;
        // every chunk after the first one is preceded by its length.
        private val strings: Array<String> = ArrayList<String>(4).also { table ->
            unpack("", 10, 48, table)
            unpack("", 19, 99, table)
        }.toTypedArray()

        private fun unpack(data: String, firstLength: Int, seed: Int, table: MutableList<String>) {
            var length = firstLength
            var pos = 0
            while (true) {
                table += decode(seed, prepare(data.substring(pos, pos + length)))
                pos += length
                if (pos >= data.length) break
                // The length prefix is the char's code, so one chunk can be at most 65535 chars
                // long.
                length = data[pos].code
                pos++
            }
        }

        private fun prepare(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                // Only single-char chunks get this extra XOR with 0xe before decode; longer chunks
                // reach decode as they are.
                chars[0] = (chars[0].code xor 0xe).toChar()
            }
            return chars
        }

        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val key = when (index % 7) {
                    0 -> 46
                    1 -> 96
                    2 -> 55
                    3 -> 13
                    4 -> 8
                    5 -> 100
                    else -> 14
                }
                chars[index] = (chars[index].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
