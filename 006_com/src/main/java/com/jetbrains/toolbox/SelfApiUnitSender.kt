/*
 * Sends a text reply with an empty third argument over the API client's event channel and ignores
 * its Unit input. The first two arguments are entries 3 and 1 of a private string table. Two
 * unpack calls fill that table, and the second seed's entries are appended after the first seed's.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.handlers.InteropServer

class SelfApiUnitSender(private val apiClient: ApiClient) {

    /**
     * The third argument is always the empty string, whatever the caller passes.
     */
    suspend operator fun invoke(input: Unit) {
        apiClient.eventChannel.send(
            InteropServer.buildTextReply(
                strings[3],
                strings[1],
                ""
            )
        )
    }

    private companion object {
        // Encoded string table in two segments, each with its own seed;
        // every chunk after the first one is preceded by its length.
        private val strings: Array<String> = ArrayList<String>(4).also { table ->
            unpack("", 47, 127, table)
            // This call runs after the first one, so its chunks take the indices that follow the
            // first segment's.
            unpack("", 10, 112, table)
        }.toTypedArray()

        private fun unpack(data: String, firstLength: Int, seed: Int, table: MutableList<String>) {
            var length = firstLength
            var pos = 0
            while (true) {
                table += decode(seed, prepare(data.substring(pos, pos + length)))
                pos += length
                if (pos >= data.length) break
                length = data[pos].code
                pos++
            }
        }

        private fun prepare(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x21).toChar()
            }
            return chars
        }

        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The key repeats every seven chars: indices 0 and 7 both use 126, and index 6
                // uses 33.
                val key = when (index % 7) {
                    0 -> 126
                    1 -> 32
                    2 -> 38
                    3 -> 106
                    4 -> 6
                    5 -> 80
                    else -> 33
                }
                chars[index] = (chars[index].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
