/*
 * Feeds the IntelliJ preference region flow, minus unspecified values, into a region statistics
 * collector.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.StatisticsManagerImpl
import com.jetbrains.toolbox.i18n.UIRegion
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager

import kotlinx.coroutines.flow.filterNot

internal class StartupRegionStatistics(
    private val intellijPreferenceManager: IntellijPreferenceManager,
    private val statisticsManager: StatisticsManagerImpl,
) {

    suspend operator fun invoke() {
        // Unspecified regions are dropped so that only concrete regions reach the collector.
        val region = intellijPreferenceManager.region.filterNot {
            it == UIRegion.NOT_SPECIFIED
        }
        region.collect(RegionStatisticsCollector(statisticsManager))
    }
}
