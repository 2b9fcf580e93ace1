/*
 * Exposes the internal settings section to the UI and turns UI actions into settings updates,
 * statistics calls and snackbars. The view state is built from the settings flow and the active
 * account's internal flag. Each toggle handler writes one field through the settings manager, and
 * that write then shows up again in the state flow. All asynchronous work goes through the private
 * launch helper into the injected coroutine scope.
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
     * Recomputed whenever either the settings or the active account changes. The result is null
     * while internal settings are disabled. For example, with internal settings enabled and a
     * non-internal account, the state is built but useStaging is null.
     */
    override val state: StateFlow<SettingsViewState.Internal?> = combineStates(
        settingsManager.settings,
        accountManager.jba.activeAccount.mapState { it?.isInternal() == true }
    ) { settings, isInternalJbAccount ->
        if (!settings.internal.enabled) return@combineStates null

        SettingsViewState.Internal(
            windowMode = settings.ui.windowMode,
            // The staging switch is offered only to internal JetBrains accounts
            useStaging = if (isInternalJbAccount) settings.internal.useStaging else null,
            showGatewayIde = settings.internal.gateway,
            showWelcomeTab = settings.internal.welcome,
            showHiddenTools = settings.internal.showHiddenTools,
            unsupportedBrowserIntegration = settings.internal.browserIntegration,
            statisticsEnabled = settings.statistics.enabled,
            frameFreezeDetectEnabled = settings.internal.frameFreezeDetectEnabled
        )
    }

    /**
     * Records one section-expand counter event for the INTERNAL section, tagged with the caller's
     * generator.
     */
    override fun onSectionExpand(eventGenerator: FusEnums.UIGenerator) {
        statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
            action = FusEnums.UIAction.EXPAND_SECTION
            generator = eventGenerator
            section = FusEnums.SelfSettingsSection.INTERNAL
        }
    }

    /**
     * Window mode is stored under the ui settings rather than the internal ones, so this uses
     * updateSettings instead of updateInternalSettings.
     */
    override fun onWindowModeChange(value: Boolean) {
        settingsManager.updateSettings {
            it.copy(ui = it.ui.copy(windowMode = value))
        }
    }

    /**
     * The setting is written first, so the refresh that runs afterwards in the scope sees the new
     * staging value. The caller does not wait for that refresh.
     */
    override fun onUseStagingChange(value: Boolean) {
        settingsManager.updateInternalSettings {
            it.copy(useStaging = value)
        }

        launch {
            applicationsRefresher.scheduleApplicationsListRefresh(ModelUpdateReason.CONFIG_CHANGED)
        }
    }

    override fun onWelcomeChange(value: Boolean) {
        settingsManager.updateInternalSettings {
            it.copy(welcome = value)
        }
    }

    override fun onBrowserIntegrationChange(value: Boolean) {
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

    /**
     * The exception is thrown inside a coroutine on the injected scope, so it never reaches the
     * caller of this method.
     */
    override fun throwException() {
        launch { throw Exception("Hello there!") }
    }

    override fun showUnsentStatistics() {
        launch {
            statisticsManager.openEventLog()
        }
    }

    /**
     * The snackbar appears only after the dump call returns. If the dump throws, no snackbar is
     * shown.
     */
    override fun forceSubmitStatistics() {
        launch {
            statisticsManager.forcedDumpJBAnalytics()
            val info = snackbarManager.statisticsWasSent()
            snackbarManager.showSnackbar(info)
        }
    }

    /**
     * Every coroutine started by this view model runs in the injected scope.
     */
    private fun launch(block: suspend CoroutineScope.() -> Unit) {
        coroutineScope.launch(block = block)
    }
}
