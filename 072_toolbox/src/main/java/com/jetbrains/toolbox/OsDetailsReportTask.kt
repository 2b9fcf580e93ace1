/*
 * A timer task that, on each run, reports the current settings to the statistics reporter and then
 * sends two flag events in the OS-details group.
 */
package com.jetbrains.toolbox

import java.util.TimerTask

class OsDetailsReportTask(
    private val statisticsReporter: StatisticsReporter
) : TimerTask() {
    override fun run() {
        statisticsReporter.reportSettingsChanges(statisticsReporter.configHolder.root, Settings(), true)
        // Each flag call builds its own event data, and both flags go to the same group id.
        statisticsReporter.reportFlag(ReportCategory.OS_DETAILS_GROUP.groupId, strings[0], eventData())
        statisticsReporter.reportFlag(ReportCategory.OS_DETAILS_GROUP.groupId, strings[3], eventData())
    }

    companion object {
        private val strings = arrayOf(
            "",
            "",
            "",
            ""
        )
    }
}
