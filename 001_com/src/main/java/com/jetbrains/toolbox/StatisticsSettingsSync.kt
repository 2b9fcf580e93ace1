/*
 * Flushes statistics when telemetry is switched on or off: the pair's first and second settings
 * are compared on telemetrySettings.enabled, and on a difference the snapshot's flag is passed as
 * output.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ProjectSettings2

class StatisticsSettingsSync(private val statistics: ToolboxStatistics, private val settings: SettingsManager) {

    suspend operator fun invoke(currentAndPreviousValues: Pair<ProjectSettings2, ProjectSettings2>) {
        val (previous, current) = currentAndPreviousValues
        if (previous.telemetrySettings.enabled != current.telemetrySettings.enabled) {
            let {
                settings.snapshot.telemetrySettings.enabled
            }.let {
                statistics.eventSender.flushStatistics(output = it)
            }
        }
    }
}
