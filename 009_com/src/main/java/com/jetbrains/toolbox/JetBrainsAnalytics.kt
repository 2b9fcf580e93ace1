package com.jetbrains.toolbox

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.datamodel.project.ProjectsModel
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolInstance

/**
 * Usage statistics reporting: the event log, whether sending is enabled, and the state snapshots
 * added to the log.
 */
interface JetBrainsAnalytics {
    /**
     * Returns full path of analytics log file
     */
    val logFilePath: String

    /**
     * Initiates flushing log file buffer to disk and waits for finishing of this procedure
     */
    suspend fun flushEventLogFile()

    /**
     * Returns 'true' if anonymous usage statistic sending is enabled
     */
    val enabled: Boolean

    /**
     * Controls anonymous usage statistic sending
     *
     * @param [enabled] - set to 'true' to enable sending, 'false' to disable.
     */
    suspend fun enable(enabled: Boolean)

    /**
     * Triggers immediate sending of accumulated analytics data
     */
    suspend fun forceSend()

    val logger: FeatureUsageLogger

    /**
     * Receives both the previous and the new settings; isInitial defaults to false, so callers
     * must set it for the first snapshot.
     */
    fun addSettingsStates(
        oldSettings: SelfSettings,
        newSettings: SelfSettings,
        isInitial: Boolean = false
    )

    /**
     * Tools are keyed by channel id, so at most one instance per channel is reported.
     */
    fun addToolStatuses(tools: Map<ChannelId, ToolInstance>)

    fun addProjectsStatuses(projects: ProjectsModel)

    fun addUserStates(accountManager: AccountManager)

    fun addServiceState(serviceManager: ServiceManager)
}
