/*
 * Declares the contract for feature-usage reporting. It covers a log file path that can be
 * flushed, an enabled flag that suspend calls can toggle, a forced send, the underlying
 * FeatureUsageLogger, and calls that record snapshots of settings, tool, account, service and UI
 * region state.
 */
package com.jetbrains.toolbox

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.i18n.UIRegion
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.Path

interface JetBrainsAnalytics {
  val logFile: Path
  suspend fun flushEventLogFile()
  val enabled: Boolean
  suspend fun enable(status: Boolean)
  suspend fun forceSend()
  val logger: FeatureUsageLogger
  /**
   * Callers that omit saveNow pass false.
   */
  fun addSettingsStates(
    settingsOriginal: SelfSettings,
    settingsChanged: SelfSettings,
    saveNow: Boolean = false
  )

  fun addToolStatuses(tools: Map<ChannelId, ToolInstance>)

  fun addUserStates(accountManager: AccountManager)

  fun addServiceState(serviceManager: ServiceManager)

  fun addRegionState(uiRegion: UIRegion)
}
