/*
 * Suspends until the ProgressReporter signals readiness through awaitReady with Unit as its type
 * argument, so execute returns only after that call resumes. The companion rebuilds two strings by
 * walking length-prefixed chunks of a packed string and XOR-decoding each one with key 23 and a
 * seven-step mask. execute never uses them.
 */
package com.jetbrains.toolbox

internal class ApplicationStartupTask(private val progressReporter: ProgressReporter) {
    suspend fun execute() {
        progressReporter.awaitReady<Unit>()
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
                position++
                strings[index++] = decodeChars(23, toXorCharArray(encoded.substring(position, position + chunkLength)))
                position += chunkLength
                if (position >= length) {
                    break
                }
                // The code of the char after a chunk gives the next chunk's length, so one chunk
                // holds at most 65535 chars.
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
                // The mask repeats every seven chars, so positions 0 and 7 share a mask.
                val optKey = when (i % 7) {
                    0 -> 0b001010110
                    1 -> 0b001011011
                    2 -> 0b001100101
                    3 -> 0b000011001
                    4 -> 0b000010101
                    5 -> 0b001000101
                    else -> 0b000101011
                }
                parent[i] = (parent[i].code xor (key xor optKey)).toChar()
                i++
            }
            return java.lang.String(parent).intern()
        }

        // Single-char chunks get an extra XOR mask
        private fun toXorCharArray(value: String): CharArray {
            val xorValue = value.toCharArray()
            if (xorValue.size < 2) {
                val hash = 0b000101011 xor xorValue[0].code
                xorValue[0] = hash.toChar()
            }
            return xorValue
        }
    }
}
