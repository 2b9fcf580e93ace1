package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.AppSettings

/**
 * Report the current window visibility whenever it differs between the old and new settings.
 *
 * @property reporter the statistics reporter parent.
 * @property settingsManager the settings manager to read the current window state from.
 */
private class StatisticsSettingsListener(
    private val reporter: StatisticsReporter,
    private val settingsManager: SettingsManager
) {
    suspend operator fun invoke(value: Pair<AppSettings, AppSettings>) {
        val (oldVal, newVal) = value
        if (oldVal.windowState.isVisible != newVal.windowState.isVisible) {
            val visible = settingsManager.settings.windowState.isVisible
            reporter.sender.reportSession(visible)
        }
    }
}
