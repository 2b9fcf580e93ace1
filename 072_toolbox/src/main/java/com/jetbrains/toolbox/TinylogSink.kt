/*
 * Implements Environment by passing info messages to W9.i.b and error messages to W9.i.d, while
 * ignoring progress and event callbacks. A companion object holds a three-entry string table,
 * decoded once with key 21 from a blob of length-prefixed segments.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W9

// Custom log sink that uses the Tinylog library for logging messages.
class TinylogSink : Environment {
    /**
     * Neither callback stores or forwards anything, so no progress reaches the log through this
     * sink.
     */
    override fun onProgress(progress: Long) {
        // Do nothing
    }

    override fun onEvent(event: ProgressSnapshot) {
        // Do nothing
    }

    override fun logInfo(message: String) {
        W9.i.b(message)
    }

    override fun logError(message: String) {
        W9.i.d(message)
    }

    companion object {
        // Decodes the string table from one encoded blob of length-prefixed segments
        @Suppress("UNCHECKED_CAST", "unused")
        private val strings: Array<String> = run {
            val decoded = arrayOfNulls<String>(3)
            var count = 0
            val blob = ""
            val length = blob.length
            var segmentLength = 7
            var offset = -1

            while (true) {
                offset++
                decoded[count++] = decrypt(21, toXorChars(blob.substring(offset, offset + segmentLength)))
                offset += segmentLength
                if (offset >= length) {
                    break
                }
                // The character right after each segment holds the next segment's length, and the
                // increment at the loop head steps past it.
                segmentLength = blob[offset].code
            }

            decoded as Array<String>
        }

        private fun toXorChars(segment: String): CharArray {
            val chars = segment.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 114).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            var index = 0

            while (true) {
                if (chars.size <= index) {
                    // Interning makes equal decoded strings share one instance.
                    return String(chars).intern()
                }

                // The mask cycles through seven constants. For example, index 9 gives 9 % 7 = 2,
                // so the mask is 21 xor 91 = 78.
                val mask = key xor (
                    when (index % 7) {
                        0 -> 52
                        1 -> 65
                        2 -> 91
                        3 -> 36
                        4 -> 70
                        5 -> 71
                        else -> 114
                    }
                )
                chars[index] = (chars[index].code xor mask).toChar()
                ++index
            }
        }
    }
}
