package com.jetbrains.toolbox

/**
 * Report user settings changes.
 *
 * @property reporter statistics reporter parent.
 */
private class StatisticsStateListener(private val reporter: StatisticsReporter) {
    suspend operator fun invoke(value: Pair<ToolboxSettings, ToolboxSettings>) {
        val (oldVal, newVal) = value
        reporter.sender.reportSettingsChange(newVal, oldVal)
    }
}
