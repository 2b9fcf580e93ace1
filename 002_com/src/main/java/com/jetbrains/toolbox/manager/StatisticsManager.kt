package com.jetbrains.toolbox.manager

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger

interface StatisticsManager {
    val logger: FeatureUsageLogger

    /**
     * The ServiceManager is passed in on each call rather than held by this interface.
     */
    fun reportServiceState(serviceManager:ServiceManager)

    suspend fun forcedDumpJBAnalytics()
    suspend fun openEventLog()
}
