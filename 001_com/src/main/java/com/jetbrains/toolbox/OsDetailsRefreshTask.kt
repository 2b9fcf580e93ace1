/*
 * On each timer tick, reloads and applies settings, refreshes configuration from a snapshot, then
 * records three telemetry events in the OS-details group. Event names come from a companion table
 * filled once at class load: source text is split into length-prefixed chunks, and each chunk is
 * unmasked character by character with a per-block key. The settings step finishes before the
 * config refresh and the events, so the events follow the newly applied state.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ProjectSettings2
import java.util.TimerTask

class OsDetailsRefreshTask constructor(private val appConstants: AppConstants) : TimerTask() {
    override fun run() {
        appConstants.applySettings(appConstants.settings.load(), ProjectSettings2(), true)
        appConstants.refreshConfig(appConstants.config.snapshot())
        // Events are recorded from table slots 3, 5 and 4, in that order.
        appConstants.trackEvent(TelemetryCategory.OS_DETAILS_GROUP.groupId, strings[3], JsonFactory.fromPairs())
        appConstants.trackEvent(
            TelemetryCategory.OS_DETAILS_GROUP.groupId,
            strings[5],
            JsonFactory.fromPairs()
        )
        appConstants.trackEvent(
            TelemetryCategory.OS_DETAILS_GROUP.groupId,
            strings[4],
            JsonFactory.fromPairs()
        )
    }

    companion object {

        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = (arrayOfNulls<String>(6) as Array<String>).also {
            // The first block fills slots from index 0 and returns the next free index, so the
            // second block continues there without overwriting.
            val next = decodeChunks(it, "", 7, 89, 0)
            decodeChunks(it, "", 12, 116, next)
        }

        // Splits a length-prefixed block of encoded constants and decodes each part.
        private fun decodeChunks(target: Array<String>, source: String, firstLength: Int, key: Int, start: Int): Int {
            var index = start
            var length = firstLength
            var pos = -1
            // After each chunk, one character's code gives the next chunk's length, and the pos++
            // at the top skips that prefix; starting pos at -1 makes the first chunk begin at 0.
            // Example: with firstLength 7, the chunk is source[0..7), the character at 7 sets the
            // next length, and the next chunk starts at 8.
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
            // Single-character chunks get an extra XOR with 0x65 before the shared mask pass.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x65).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every seven positions and is XORed with the block key; position
                // 8 uses mask 13 because 8 % 7 is 1.
                val mask = when (i % 7) {
                    0 -> 111
                    1 -> 13
                    2 -> 110
                    3 -> 97
                    4 -> 40
                    5 -> 19
                    else -> 101
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded constants share one String instance.
            return String(chars).intern()
        }
    }
}
