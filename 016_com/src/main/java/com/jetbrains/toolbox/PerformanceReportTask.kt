/*
 * Timer task that throttles performance reporting: a run reports only if at least five minutes
 * have passed since the reporter's last check, then moves that timestamp forward.
 */
package com.jetbrains.toolbox

import java.time.Instant
import java.util.TimerTask

class PerformanceReportTask(private val reporter: DiagnosticsReporter) : TimerTask() {

    override fun run() {
        val now: Instant = Instant.now()
        // 300000 ms is five minutes; with lastCheck at 12:00:00, a run at 12:04:59 does nothing
        // and a run at 12:05:00 resets and reports.
        if (now >= reporter.lastCheck.plusMillis(300000L)) {
            reporter.reset()

            reporter.reportState(
                PerformanceEventGroup.PERFORMANCE_GROUP.id,
                strings[0]
            )

            // Read again after reporting, so the next five-minute window starts when this report
            // finished rather than when the run began.
            reporter.lastCheck = Instant.now()
        }
    }

    companion object {
        private val strings = arrayOf("", "")
    }
}
