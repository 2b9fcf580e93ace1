/*
 * Declares the analytics contract: log file path and flushing, an enable switch, forced sending,
 * access to the feature usage logger, and hooks that record state from settings, tools, projects,
 * accounts, services and performance. The interface holds no logic, so behaviour and call order
 * depend on implementations.
 */
package com.jetbrains.toolbox

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.manager.ServiceManager

interface JetBrainsAnalytics {
  fun getLogFilePath(): String
  suspend fun flushEventLogFile()
  fun getEnabled(): Boolean
  suspend fun enable(enabled: Boolean)
  suspend fun forceSend()

  fun getLogger(): FeatureUsageLogger
  /**
   * Takes both the new and old settings; forced defaults to false.
   */
  fun addSettingsStates(newSettings: SelfSettings, oldSettings: SelfSettings, forced: Boolean = false)

  fun addToolsStatuses(localEntries: List<ApplicationManagerModelLocalEntry>)
  fun addProjectsStatuses(projectEntries: List<ApplicationManagerModelProjectEntry>)

  fun addUserStates(accountManager: AccountManager)
  fun logPerformance(cpuOnly: Boolean = false, onQuit: Boolean = false)
  fun addServiceState(serviceManager: ServiceManager)
}
