package com.jetbrains.toolbox

/**
 * Hands the second and then the first settings state of a pair to the statistics service.
 */
internal class StatisticsPairCollector(private val statisticsReporter: StatisticsReporter) {
    internal suspend operator fun invoke(p0: Pair<SettingsState, SettingsState>) {
        val key = p0.second
        val value = p0.first
        statisticsReporter.statisticsService.reportSettingsChange(key, value)
    }
}
