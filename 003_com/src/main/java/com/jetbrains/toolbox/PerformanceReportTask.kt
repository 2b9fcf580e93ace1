/*
 * A timer task that sends a performance report at most once per five minutes, however often the
 * timer fires. The throttle state is lastSentTime on the shared reporter, which this task both
 * reads and writes. The event name comes from a two-entry table decoded once in the companion with
 * key 86.
 */
package com.jetbrains.toolbox

import java.time.Instant
import java.util.TimerTask

class PerformanceReportTask(private val systemStatsReporter: SystemStatsReporter) : TimerTask() {
    override fun run() {
        // 300000 ms is five minutes. With lastSentTime T, a run at T+300s passes and a run at
        // T+299s does nothing.
        if ((Instant.now() >= systemStatsReporter.lastSentTime.plusMillis(300000L)) == true) {
            systemStatsReporter.triggerPerformanceReport()
            // The event is posted only after the report has been triggered, and both happen inside
            // the throttle window.
            systemStatsReporter.reportEvent(EventGroup.PERFORMANCE_GROUP.getGroupName(), messages[0])
            // The time is taken again after sending, so the next five-minute window starts when
            // this run finished.
            systemStatsReporter.lastSentTime = Instant.now()
        }
    }
    companion object {
        private val messages: Array<String> = run {
            val decoded = arrayOfNulls<String>(2)
            var count = 0
            val str = ""
            var j = -1
            var len = 9
            while (true) {
                j++
                decoded[count++] = decodeString(86, toXorChars(str.substring(j, j + len)))
                j += len
                if (j >= str.length) {
                    break
                }
                // The char after each segment holds the next segment's length.
                len = str[j].code
            }

            decoded as Array<String>
        }

        private fun toXorChars(input: String): CharArray {
            val xorChars = input.toCharArray()
            // Strings shorter than two chars get an extra xor on their first char.
            if (xorChars.size < 2) {
                xorChars[0] = (xorChars[0].code xor 0x63).toChar()
            }
        
            return xorChars
        }
        
        private fun decodeString(param: Int, xorChars: CharArray): String {
            for ((index, _) in xorChars.withIndex()) {
                xorChars[index] = (xorChars[index].code xor (param xor 
                    when(index % 7) {
                        0 -> 32
                        1 -> 56
                        2 -> 50
                        3 -> 59
                        4 -> 54
                        5 -> 14
                        else -> 99
                    })
                ).toChar()
            }
        
            return String(xorChars).intern()
        }
    
    }
}
