/*
 * Sends a view change to the API under a fixed label and then flushes the API's statistics
 * reporter. Both steps run in sequence inside run.
 */
package com.jetbrains.toolbox

// Helper class that sends an update and flushes statistics
internal class SelfApiUpdateJob(
    private val api: Api,
) {
    private companion object {
        private val XOR_KEYS = intArrayOf(2, 61, 72, 101, 25, 91, 17)
        private val strings = decodeStrings()

        // Strings are stored as length-prefixed, XOR-encrypted segments
        private fun decodeStrings(): Array<String> {
            // Only one segment is decoded, so the capacity of 3 just presizes the list.
            val result = ArrayList<String>(3)
            decodeSegment("", 47, 61, result)
            return result.toTypedArray()
        }

        private fun decodeSegment(data: String, firstLength: Int, key: Int, out: MutableList<String>) {
            var length = firstLength
            var position = 0
            while (true) {
                out.add(decrypt(key, data.substring(position, position + length).toCharArray()))
                position += length
                if (position >= data.length) break
                length = data[position].code
                position++
            }
        }

        /**
         * Index 7 wraps back to XOR_KEYS[0]; one-char pieces also get an extra XOR with 0x11.
         */
        private fun decrypt(key: Int, chars: CharArray): String {
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x11).toChar()
            }
            for (index in chars.indices) {
                chars[index] = (chars[index].code xor (key xor XOR_KEYS[index % 7])).toChar()
            }
            return String(chars).intern()
        }
    }

    suspend fun run(viewChange: ProtocolMessage) {
        // The cast throws ClassCastException for any other ProtocolMessage, so nothing is sent or
        // flushed in that case.
        api.update(strings[1], viewChange as ViewChange)
        // Runs only if update returned without throwing.
        api.statisticsReporter.flushStatistics(true)
    }
}
