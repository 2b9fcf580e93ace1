/*
 * A TimerTask that records a performance event only when at least 300000 ms, five minutes, have
 * passed since the telemetry's lastSampleTime. When it does, it enables telemetry, records
 * messages[1] under the performance group and moves lastSampleTime to the current time. Runs that
 * fall inside the window do nothing. The event name is unpacked once in the companion from
 * length-prefixed chunks, and every chunk is unmasked with key 38.
 */
package com.jetbrains.toolbox

import java.time.Instant
import java.util.TimerTask

class PerformanceReportTask(private val telemetry: TelemetryManager) : TimerTask() {
    override fun run() {
        // With a last sample at t the cutoff is t + 300 s, and a run landing exactly on the cutoff
        // passes because the test is >=.
        if (Instant.now() >= telemetry.lastSampleTime.plusMillis(300000L)) {
            telemetry.setEnabled()
            telemetry.recordEvent(EventGroup.PERFORMANCE_GROUP.groupId(), messages[1])
            // The stamp is taken after recording, so the next window is measured from the end of
            // this run.
            telemetry.lastSampleTime = Instant.now()
        }
    }

    companion object {
        // A packed sequence of length-prefixed masked chunks.
        private val messages: Array<String> = run {
            val result = arrayOfNulls<String>(2)
            var count = 0
            val packed = ""
            val length = packed.length
            var chunkLength = 13
            var pos = -1
            while (true) {
                pos++
                result[count++] = decode(38, toChars(packed.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos >= length) break
                // The char after each chunk gives the next chunk's length, and the loop stops once
                // pos passes the end.
                chunkLength = packed[pos].code
            }
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }

        // Undoes the mask on a single-character constant before decoding.
        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 5).toChar()
            }
            return chars
        }

        // Reverses the XOR mask applied to the string constants of this class.
        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    // For example, index 4 gives mask 124, so with key 38 that char is XORed with
                    // 38 xor 124 = 90.
                    0 -> 12
                    1 -> 13
                    2 -> 113
                    3 -> 13
                    4 -> 124
                    5 -> 45
                    else -> 5
                }
                chars[index] = (chars[index].code xor (seed xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
