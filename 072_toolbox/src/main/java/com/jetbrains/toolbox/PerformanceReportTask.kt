/*
 * A timer task that throttles performance reporting, sending a performance report and a
 * performance-group value only when five minutes have passed since the reporter's last send time.
 */
package com.jetbrains.toolbox

import java.time.Instant
import java.util.TimerTask

class PerformanceReportTask(
    private val statisticsReporter: StatisticsReporter
) : TimerTask() {

    override fun run() {
        val currentTime = Instant.now()
        // Report at most once every five minutes since the last send
        if (currentTime >= statisticsReporter.lastSendTime.plusMillis(5 * 60 * 1000L)) {
            statisticsReporter.reportPerformance()
            statisticsReporter.reportValue(ActionGroup.PERFORMANCE_GROUP.groupId, strings[0])
            // The time is read again after sending, so the next window starts when this send
            // finishes; for example, a send ending at 10:00:03 allows the next one from 10:05:03.
            statisticsReporter.lastSendTime = Instant.now()
        }
    }

    companion object {
        private val strings = arrayOf(
            ""
        )
    }
}
