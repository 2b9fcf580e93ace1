/*
 * Timer task that, when run, reports the current environment snapshot against a new
 * SettingsSnapshot, then sends two state changes under the OS details event group id.
 */
package com.jetbrains.toolbox

import java.util.TimerTask

class OsDetailsTask(private val reporter: DiagnosticsReporter) : TimerTask() {

    override fun run() {
        reporter.reportSettingsChanges(reporter.environment.snapshot(), SettingsSnapshot(), true)

        // Both state events carry a new object from objectOf and differ only in their string key;
        // they are sent in this order after the settings report.
        reporter.reportStateChange(
            OsDetailsEventGroup.OS_DETAILS_GROUP.id,
            strings[2],
            objectOf()
        )

        reporter.reportStateChange(
            OsDetailsEventGroup.OS_DETAILS_GROUP.id,
            strings[0],
            objectOf()
        )
    }

    companion object {
        private val strings = arrayOf("", "", "", "")
    }
}
