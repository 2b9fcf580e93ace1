package com.jetbrains.toolbox

internal class StatisticsUpdateAction(private val statistics: ToolboxStatistics) {
    fun invokeSuspend() {
        val firstSettings = pair.first
        val secondSettings = pair.second
        // The second element of the pair is reported first
        ToolboxStatistics.getEventSender(statistics).reportSettingsChange(secondSettings, firstSettings)
    }
    lateinit var pair: Pair<AppSettings, AppSettings>
}
