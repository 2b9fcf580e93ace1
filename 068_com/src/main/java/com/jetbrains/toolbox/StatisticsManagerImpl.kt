/*
 * Forwards usage-statistics reporting to a JetBrainsAnalytics instance: tool, project, service,
 * user and settings states, performance logging, and flushing or sending the event log. From
 * construction onward, a coroutine keeps the analytics telemetry settings in step with every
 * settings emission. That coroutine runs on the object's own IO-dispatched supervisor scope. The
 * logger is the analytics instance's own, exposed directly.
 */
package com.jetbrains.toolbox

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

class StatisticsManagerImpl(private val osIntegrationManager: OSIntegrationManager,
                            settingsManager: SettingsManager,
                            private val jetBrainsAnalytics: JetBrainsAnalytics): StatisticsManager {

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling this scope or any other
     * coroutine launched in it.
     */
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO

    init {
        // Collects until the scope is cancelled, reapplying the telemetry settings on every
        // emitted settings value.
        launch {
            settingsManager.settings.collect{
                jetBrainsAnalytics.dumpJBAnalyticsSettings(it.telemetrySettings)
            }
        }
    }

    override val logger: FeatureUsageLogger = jetBrainsAnalytics.logger

    /**
     * The flush completes before the forced send starts, so events still buffered reach the log
     * file first.
     */
    suspend fun forcedDumpJBAnalytics() {
        jetBrainsAnalytics.flushEventLogFile()
        jetBrainsAnalytics.forceSend()
    }

    /**
     * Flushing first means the opened file includes pending events.
     */
    suspend fun openEventLog() {
        jetBrainsAnalytics.flushEventLogFile()
        osIntegrationManager.openEventLog(jetBrainsAnalytics.logFilePath)
    }

    fun logPerformance(cpuOnly: Boolean = false, onQuit: Boolean = false) {
        jetBrainsAnalytics.logPerformance(cpuOnly, onQuit)
    }

    fun reportToolStatuses(localEntries: List<ApplicationManagerModelLocalEntry>) {
        jetBrainsAnalytics.addToolsStatuses(localEntries)
    }

    override fun reportProjectStatuses(projectEntries: List<ApplicationManagerModelProjectEntry>) {
        jetBrainsAnalytics.addProjectsStatuses(projectEntries)
    }

    override fun reportServiceState(serviceManager: ServiceManager) {
        jetBrainsAnalytics.addServiceState(serviceManager)
    }

    override fun reportUserStates(accountManager: AccountManager) {
        jetBrainsAnalytics.addUserStates(accountManager)
    }

    fun onSettingsChange(newSettings: SelfSettings, oldSettings: SelfSettings) {
        jetBrainsAnalytics.addSettingsStates(newSettings, oldSettings)
    }
}
