/*
 * Exposes the internal settings section as a StateFlow and turns user actions on it into settings
 * writes, statistics calls and background work. The state combines the current settings with
 * whether the active account is internal, and is rebuilt whenever either changes. Setting changes
 * copy the current value with one field replaced. Suspending work runs on the injected coroutine
 * scope through a private launch helper, so each handler returns before that work finishes.
 */
package com.jetbrains.toolbox.viewmodel.settings.local

import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.isInternal
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.updateInternalSettings
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class LocalInternalSettingsViewModel(
  private val settingsManager: SettingsManager,
  private val applicationsRefresher: ApplicationsRefresher,
  private val statisticsManager: StatisticsManager,
  private val snackbarManager: SnackbarManager,
  accountManager: AccountManager,
  private val coroutineScope: CoroutineScope,
) : SettingsViewModel.Internal {

  /**
   * A missing active account counts as not internal, so useStaging is then null even when internal
   * settings are enabled.
   */
  override val state: StateFlow<SettingsViewState.Internal?> = settingsManager.settings
    .combineStates(
      accountManager.jba.activeAccount.mapState { account -> account?.isInternal ?: false }
    ) { settings, isInternalAccount ->
      if (!settings.internal.enabled)
        // Null means internal settings are disabled, so consumers get no view state at all instead
        // of one with default values.
        null
      else
        SettingsViewState.Internal(
          windowMode = settings.ui.windowMode,
          // The staging switch is only exposed to internal JetBrains accounts
          useStaging = settings.internal.useStaging.takeIf { isInternalAccount },
          gateway = settings.internal.gateway,
          showHiddenTools = settings.internal.showHiddenTools,
          browserIntegration = settings.internal.browserIntegration,
          statisticsEnabled = settings.statistics.enabled,
        )
    }

  override fun onSectionExpand(eventGenerator: FusEnums.UIGenerator) {
    statisticsManager.logger
      .logVararg(Fus.Counters.UI.selfSettings) {
        action = FusEnums.UIAction.EXPAND_SECTION
        generator = eventGenerator
        section = FusEnums.SelfSettingsSection.INTERNAL
      }
  }

  /**
   * Window mode lives in the ui settings rather than the internal ones, so this uses the general
   * update with a nested copy.
   */
  override fun onWindowModeChange(value: Boolean) {
    settingsManager.updateSettings { current ->
      current.copy(ui = current.ui.copy(windowMode = value))
    }
  }

  override fun onUseStagingChange(value: Boolean) {
    settingsManager.updateInternalSettings { current -> current.copy(useStaging = value) }
    // The setting is written synchronously first, so the refresh scheduled afterwards already runs
    // with the new staging value.
    launch {
      applicationsRefresher.scheduleApplicationsListRefresh(ModelUpdateReason.CONFIG_CHANGED)
    }
  }

  override fun onBrowserIntegrationChange(value: Boolean) {
    settingsManager.updateInternalSettings { current -> current.copy(browserIntegration = value) }
  }

  override fun onShowHiddenToolsChange(value: Boolean) {
    settingsManager.updateInternalSettings { current -> current.copy(showHiddenTools = value) }
  }

  /**
   * The exception is thrown inside a coroutine on coroutineScope, so it goes to that scope's
   * failure handling instead of to the caller.
   */
  override fun throwException() {
    launch {
      throw RuntimeException()
    }
  }

  override fun showUnsentStatistics() {
    launch {
      statisticsManager.openEventLog()
    }
  }

  override fun forceSubmitStatistics() {
    launch {
      statisticsManager.forcedDumpJBAnalytics()

      // The snackbar only appears after the dump returns; if the dump throws, no snackbar is
      // shown.
      val snackbarInfo = snackbarManager.statisticsWasSent()
      snackbarManager.showSnackbar(snackbarInfo)
    }
  }

  private fun launch(block: suspend CoroutineScope.() -> Unit) {
    coroutineScope.launch(block = block)
  }
}
