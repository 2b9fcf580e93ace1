/*
 * Timer task that throttles performance reporting: when it runs, it does nothing unless at least
 * 300000 ms have passed since the reporter's last poll time. When that much time has passed, it
 * collects performance data, sends one event in the performance group, and stores a new poll time.
 * The event name comes from a one-entry string table that is built and restored when the class
 * loads.
 */
package com.jetbrains.toolbox

import java.time.Instant
import java.util.TimerTask

internal class PerformanceRefreshTask(private val reporter: TelemetryReporter) : TimerTask() {
    override fun run() {
        // compareTo returns 0 or more once now reaches lastPoll + 300000 ms, so with a last poll
        // at time t, runs earlier than t + 5 minutes are skipped.
        if (0 <= Instant.now().compareTo(reporter.getLastPollTime().plusMillis(300000L))) {
            reporter.collectPerformanceData()
            reporter.sendEvent(PerformanceEventGroup.PERFORMANCE_GROUP.id, strings[0])
            // The poll time is read again after collecting and sending, so the next five-minute
            // window counts from when this work ended.
            reporter.setLastPollTime(Instant.now())
        }
    }

    companion object {
        private val strings: Array<String>

        init {
            val list = ArrayList<String>()
            // One block whose first entry is 9 chars long, restored with seed 89.
            decodeAll("", 9, 89, list)
            strings = list.toTypedArray()
        }

        // The stored block holds masked strings; every string after the first is preceded by its length.
        private fun decodeAll(block: String, firstLength: Int, seed: Int, into: MutableList<String>) {
            var length = firstLength
            var start = 0
            while (true) {
                into.add(decode(seed, unmask(block.substring(start, start + length))))
                start += length
                if (start >= block.length) break
                length = block[start].code
                start++
            }
        }

        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x69).toChar()
            }
            return chars
        }

        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 77
                    1 -> 81
                    2 -> 94
                    3 -> 45
                    4 -> 13
                    5 -> 50
                    else -> 105
                }
                // With seed 89, index 0 uses 89 xor 77 = 20 as its key, and the same key comes
                // back at index 7.
                chars[index] = (chars[index].code xor (seed xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
