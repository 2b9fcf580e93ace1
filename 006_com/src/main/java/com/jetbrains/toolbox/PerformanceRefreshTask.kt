/*
 * Timer task that throttles performance reporting. A tick does work only when at least five
 * minutes have passed since the manager's lastHourlyReport. It then collects metrics, records an
 * event and moves that timestamp forward, so the manager holds the throttle state and this task
 * holds none.
 */
package com.jetbrains.toolbox

import java.time.Instant
import java.util.TimerTask

class PerformanceRefreshTask(
    private val telemetryManager: TelemetryManager
) : TimerTask() {
    override fun run() {
        // 300000 ms is five minutes. If the last report was at T, a tick at T+299 s does nothing
        // and a tick at T+300 s runs.
        if (Instant.now() >= telemetryManager.lastHourlyReport.plusMillis(300000L)) {
            telemetryManager.collectPerformanceMetrics()
            telemetryManager.recordEvent(ReportGroup.PERFORMANCE_GROUP.groupId, strings[1])
            // The clock is read again after collection, so the next five-minute window starts when
            // this work finishes, not when the tick began.
            telemetryManager.lastHourlyReport = Instant.now()
        }
    }

    @Suppress("UNCHECKED_CAST")
    companion object {
        private val strings: Array<String>

        // Decodes the packed string table of length-prefixed entries.
        init {
            // Two entries in one block, decoded with seed 49, and the first entry is 13 characters
            // long. Only entry 1 is read by run.
            val tmp = arrayOfNulls<String>(2)
            var idx = 0
            val data = ""
            val len = data.length
            var blockSize = 13
            var pos = -1
            while (true) {
                pos++
                tmp[idx++] = decrypt(49, prepare(data.substring(pos, pos + blockSize)))
                pos += blockSize
                if (pos >= len) {
                    break
                }
                blockSize = data[pos].code
            }
            strings = tmp as Array<String>
        }

        // Single-character inputs get an extra XOR before decoding.
        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x74).toChar()
            }
            return chars
        }

        // XORs every character with the seed and a position-dependent key.
        private fun decrypt(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val key = when (index % 7) {
                    0 -> 34
                    1 -> 56
                    2 -> 7
                    3 -> 5
                    4 -> 42
                    5 -> 42
                    else -> 116
                }
                chars[index] = (chars[index].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }

}
