/*
 * Declares the app's usage-statistics reporting: a feature-usage logger, suspending tasks handed
 * over for state collection, forced analytics dumps, opening the event log, and reports of tool
 * statuses by channel, account user states and UI region.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.i18n.UIRegion
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolInstance

interface StatisticsManager {
    val logger: FeatureUsageLogger

    fun scheduleStateCollectionTask(task: suspend () -> Unit)

    suspend fun forcedDumpJBAnalytics()
    suspend fun openEventLog()

    suspend fun reportToolStatuses(tools: Map<ChannelId, ToolInstance>)
    fun reportUserStates(accountManager: AccountManager)
    fun reportRegion(region: UIRegion)
}
