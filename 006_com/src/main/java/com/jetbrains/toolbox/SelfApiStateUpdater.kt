/*
 * Sends a connection state to the API client as a settings update, then flushes the client's
 * performance flow updates. The settings name comes from a private string table, built once when
 * the companion loads by splitting its data into length-prefixed chunks and XOR-decoding each one.
 */
package com.jetbrains.toolbox

class SelfApiStateUpdater(private val apiClient: ApiClient) {

    suspend operator fun invoke(state: ConnectionState) {
        // The cast throws ClassCastException when the state is not a ConfigBase, so neither the
        // update nor the flush runs.
        apiClient.updateSettings(
            strings[1],
            state as ConfigBase
        )
        // The flush is issued only after the updateSettings call has returned.
        apiClient.flowUpdates.flushPerformance(true)
    }

    private companion object {
        // Encoded string table; every chunk after the first one is preceded by its length.
        private val strings: Array<String> = ArrayList<String>(3).also { table ->
            unpack("", 10, 116, table)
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
            // Only single-char chunks get an extra XOR with 0x46 before decode; longer chunks go
            // to decode unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x46).toChar()
            }
            return chars
        }

        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val key = when (index % 7) {
                    0 -> 125
                    1 -> 26
                    2 -> 109
                    3 -> 81
                    4 -> 15
                    5 -> 59
                    else -> 70
                }
                chars[index] = (chars[index].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
