/*
 * Timer task that acts only once enough time has passed since the reporter's currentConfig
 * instant. When it acts, it calls setEnabled, records a performance-group event keyed by table
 * entry 1, and then passes a fresh timestamp to isOlderThanOneDay. Earlier runs return without
 * touching the reporter. The event key comes from a two-slot table that the companion decodes once
 * from a single blob.
 */
package com.jetbrains.toolbox

import java.time.Instant
import java.util.TimerTask

class PerformanceRefreshTask(private val reporter: MetricsReporter) : TimerTask() {
    override fun run() {
        // at least five minutes have passed since the stored instant
        if (Instant.now() >= reporter.currentConfig.plusMillis(300000)) {
            reporter.setEnabled()
            reporter.recordEvent(
                EventGroup.PERFORMANCE_GROUP.id,
                strings[1]
            )
            // The clock is read again after the event is recorded, so this instant can be later
            // than the one used in the check.
            val now = Instant.now()
            reporter.isOlderThanOneDay(now)
        }
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // The string table is stored as one encrypted blob of length-prefixed segments
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(2)
            // One blob fills both slots, so the returned next index is not needed.
            unpack("", 13, 110, result, 0)
            return result as Array<String>
        }

        /**
         * Reads length-prefixed segments: each segment's length is the code of the character just
         * after the previous segment, and the first length is given.
         */
        private fun unpack(packed: String, firstLength: Int, key: Int, into: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var index = -1
            while (true) {
                index++
                into[count++] = xorDecode(key, prepareChars(packed.substring(index, index + length)))
                index += length
                // Ends as soon as a segment reaches the end of the text, and returns the next free
                // slot.
                if (index >= packed.length) {
                    return count
                }
                length = packed[index].code
            }
        }

        // Single-character constants carry one extra XOR before decoding
        private fun prepareChars(value: String): CharArray {
            // toCharArray gives a fresh array, so the change below never alters the source string.
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 8).toChar()
            }
            return chars
        }

        // Decrypts a string constant with a rolling seven-step XOR mask
        private fun xorDecode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 89
                    1 -> 68
                    2 -> 96
                    3 -> 52
                    4 -> 97
                    5 -> 27
                    else -> 8
                }
                // The mask cycles every seven characters, so positions 0, 7 and 14 share one mask.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded entries share a single pooled String.
            return String(chars).intern()
        }
    }
}
