package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.StatisticsManagerImpl
import com.jetbrains.toolbox.manager.tool.ToolManager

import kotlinx.coroutines.flow.collectLatest

/**
 * Collects the tool model at startup for the statistics manager.
 */
internal class StartupStatisticsCollector(
    private val toolManager: ToolManager,
    private val statisticsManager: StatisticsManagerImpl
) {
    /**
     * collectLatest cancels a statistics action that is still running when a newer model is
     * emitted, so only the latest model is fully handled.
     */
    suspend fun collect() {
        toolManager.model.collectLatest { reportToolStatuses(statisticsManager, it) }
    }
}
