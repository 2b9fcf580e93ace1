package com.jetbrains.toolbox

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.i18n.UIRegion
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolInstance

interface JetBrainsAnalytics {
    val logFile: okio.Path

    suspend fun flushEventLogFile()

    val enabled: Boolean

    suspend fun enable(enabled: Boolean)

    suspend fun forceSend()

    val logger: FeatureUsageLogger

    /**
     * Both settings parameters have the same type, so callers must pass them in the right order.
     * forced defaults to false.
     */
    fun addSettingsStates(newSettings: SelfSettings, oldSettings: SelfSettings, forced: Boolean = false)

    /**
     * Keyed by ChannelId, so each channel contributes exactly one ToolInstance.
     */
    suspend fun addToolStatuses(toolStatuses: Map<ChannelId, ToolInstance>)

    fun addUserStates(accountManager: AccountManager)

    fun addServiceState(serviceManager: ServiceManager)

    fun addRegionState(region: UIRegion)
}
