/*
 * Exposes the internal settings section as a view state and writes each user toggle back through
 * the settings manager. The state combines the settings flow with whether the active account is
 * internal, and it is null whenever internal settings are disabled. Each change handler copies the
 * relevant settings object with one field replaced. Refreshes, statistics actions and the test
 * exception run on the injected coroutine scope through the private launch helper.
 */
package com.jetbrains.toolbox.viewmodel.settings.local

import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.accounts.AccountManager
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
import kotlin.time.Duration

class LocalInternalSettingsViewModel(
    private val settingsManager: SettingsManager,
    private val applicationsRefresher: ApplicationsRefresher,
    private val statisticsManager: StatisticsManager,
    private val snackbarManager: SnackbarManager,
    accountManager: AccountManager,
    private val coroutineScope: CoroutineScope
) : SettingsViewModel.Internal {

    /**
     * Recomputed whenever either source changes. When there is no active account, the flag maps to
     * false, so the staging option is withheld.
     */
    override val state: StateFlow<SettingsViewState.Internal?> = combineStates(
        settingsManager.settings,
        accountManager.jba.activeAccount.mapState { it?.isInternal ?: false }
    ) { settings, isInternalJbAccount ->
        if (!settings.internal.enabled) {
            // No internal view state exists while internal settings are off, regardless of the
            // account.
            null
        } else {
            // Example: internal settings enabled with a non-internal account gives useStaging =
            // null, while every other field is copied from the current settings.
            SettingsViewState.Internal(
                windowMode = settings.ui.windowMode,
                // The staging switch is only offered to internal JetBrains accounts
                useStaging = if (isInternalJbAccount) settings.internal.useStaging else null,
                welcome = settings.internal.welcome,
                showHiddenTools = settings.internal.showHiddenTools,
                browserIntegration = settings.internal.browserIntegration,
                statistics = settings.statistics.enabled,
                frameFreezeDetectionEnabled = settings.internal.frameFreezeDetectEnabled,
                wideMode = settings.internal.wideMode,
                additionalLatency = settings.internal.additionalNetworkLatency,
                showBandwidthUsage = settings.internal.showBandwidthUsage
            )
        }
    }

    /**
     * Records a statistics event tagged with the INTERNAL section for each expansion.
     */
    override fun onSectionExpand(eventGenerator: FusEnums.UIGenerator) {
        statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
            action = FusEnums.UIAction.EXPAND_SECTION
            generator = eventGenerator
            section = FusEnums.SelfSettingsSection.INTERNAL
        }
    }

    override fun onWindowModeChange(value: Boolean) {
        settingsManager.updateSettings {
            // Window mode lives in the ui settings, not the internal ones, so this uses the
            // general updateSettings with a nested copy.
            it.copy(ui = it.ui.copy(windowMode = value))
        }
    }

    override fun onUseStagingChange(value: Boolean) {
        // The new value is stored before the refresh is launched, and the refresh runs
        // asynchronously with the CONFIG_CHANGED reason.
        settingsManager.updateInternalSettings { it.copy(useStaging = value) }
        launch {
            applicationsRefresher.scheduleApplicationsListRefresh(ModelUpdateReason.CONFIG_CHANGED)
        }
    }

    override fun onAdditionalLatencyChange(value: Duration) {
        // The duration is stored unchanged, with no range check here.
        settingsManager.updateInternalSettings { it.copy(additionalNetworkLatency = value) }
    }

    override fun onWelcomeChange(value: Boolean) {
        settingsManager.updateInternalSettings { it.copy(welcome = value) }
    }

    override fun onBrowserIntegrationChange(value: Boolean) {
        // Internal toggles go through updateInternalSettings, whose lambda gets the internal
        // settings object and returns a copy with one field changed.
        settingsManager.updateInternalSettings {
            it.copy(browserIntegration = value)
        }
    }

    override fun onFrameFreezeDetectChange(value: Boolean) {
        settingsManager.updateInternalSettings {
            it.copy(frameFreezeDetectEnabled = value)
        }
    }

    override fun onShowHiddenToolsChange(value: Boolean) {
        settingsManager.updateInternalSettings {
            it.copy(showHiddenTools = value)
        }
    }

    override fun onUseWideWindowChange(value: Boolean) {
        settingsManager.updateInternalSettings {
            it.copy(wideMode = value)
        }
    }

    override fun onShowBandwidthUsageChange(value: Boolean) {
        settingsManager.updateInternalSettings {
            it.copy(showBandwidthUsage = value)
        }
    }

    override fun throwException() {
        launch {
            // Thrown inside a launched coroutine, so it reaches the scope's exception handling
            // instead of the caller of throwException.
            throw RuntimeException("Test exception")
        }
    }

    override fun showUnsentStatistics() {
        launch {
            // Runs asynchronously, so the caller returns before the event log is opened.
            statisticsManager.openEventLog()
        }
    }

    override fun forceSubmitStatistics() {
        launch {
            // The snackbar is shown only after this call returns without throwing.
            statisticsManager.forcedDumpJBAnalytics()
            snackbarManager.showSnackbar(snackbarManager.statisticsWasSent())
        }
    }

    /**
     * Every asynchronous action here is tied to the injected scope, so cancelling that scope also
     * cancels any pending work.
     */
    private fun launch(block: suspend CoroutineScope.() -> Unit) {
        coroutineScope.launch(block = block)
    }
}
