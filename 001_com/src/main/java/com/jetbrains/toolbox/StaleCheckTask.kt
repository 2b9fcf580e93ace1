/*
 * Refreshes state only once at least five minutes have passed since the last recorded check, then
 * reports a performance event and stamps a new check time; ticks inside that window do nothing.
 * The event name comes from a two-slot companion table decoded once at class load by splitting
 * length-prefixed chunks and unmasking each one with a block key and a seven-value mask cycle.
 */
package com.jetbrains.toolbox

import java.time.Instant
import java.util.TimerTask

class StaleCheckTask constructor(private val appConstants: AppConstants) : TimerTask() {

    override fun run() {
        // The comparison is inclusive: with the last check at time t, a tick at t + 299999 ms
        // skips and one at exactly t + 300000 ms refreshes.
        if (Instant.now() >= appConstants.lastCheck.plusMillis(MAX_DELAY_MILLIS)) {
            appConstants.refresh()
            appConstants.reportEvent(EventGroup.PERFORMANCE_GROUP.groupId, strings[1])
            // The timestamp is taken after refresh and reporting, so time spent there counts
            // toward the next window.
            appConstants.lastCheck = Instant.now()
        }
    }

    companion object {
        private const val MAX_DELAY_MILLIS: Long = 5 * 60 * 1000 // 5 minutes

        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = (arrayOfNulls<String>(2) as Array<String>).also {
            // A single block fills the table starting at index 0.
            decodeChunks(it, "", 13, 108, 0)
        }

        // Splits a length-prefixed block of encoded constants and decodes each part.
        private fun decodeChunks(target: Array<String>, source: String, firstLength: Int, key: Int, start: Int): Int {
            var index = start
            var length = firstLength
            var pos = -1
            // Each chunk is followed by a character whose code gives the next chunk's length; with
            // firstLength 13, the first chunk is source[0..13) and the next starts at 14.
            while (true) {
                pos++
                target[index++] = decode(key, toChars(source.substring(pos, pos + length)))
                pos += length
                if (pos >= source.length) {
                    return index
                }
                length = source[pos].code
            }
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Single-character chunks are XORed with 0x7e before the positional mask is applied.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7e).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // Position 9 uses mask 47 because 9 % 7 is 2; that mask is XORed with the key
                // before it is applied to the character.
                val mask = when (i % 7) {
                    0 -> 125
                    1 -> 77
                    2 -> 47
                    3 -> 75
                    4 -> 13
                    5 -> 36
                    else -> 126
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
