/*
 * Backs the internal settings screen by combining the stored settings with whether the active
 * account is internal into a nullable view state, and by turning each UI callback into an update
 * of the internal settings section. The state is null whenever internal settings are disabled.
 * Feed-source and plugins-source changes also schedule an applications list refresh on the
 * injected coroutine scope, and the statistics actions run there too. Reading the state can write
 * settings: a stored feed source that this account or build may not use is reset to production
 * through the same handler the UI calls.
 */
package com.jetbrains.toolbox.viewmodel.settings.local

import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.plugins.MarketplaceInstance
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.ToolFeedSource
import com.jetbrains.toolbox.settings.updateInternalSettings
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow
import kotlin.time.Duration

/**
 * The account manager is read only while building the state flow below and is not kept as a field.
 */
class LocalInternalSettingsViewModel(
    private val settingsManager: SettingsManager,
    private val applicationsRefresher: ApplicationsRefresher,
    private val statisticsManager: StatisticsManager,
    private val snackbarManager: SnackbarManager,
    accountManager: AccountManager,
    private val coroutineScope: CoroutineScope
) : SettingsViewModel.Internal {

    /**
     * Recomputed whenever either source emits; a null active account counts as not internal, so
     * staging is then treated as not allowed.
     */
    override val state: StateFlow<SettingsViewState.Internal?> = combineStates(
        settingsManager.settings,
        accountManager.jba.activeAccount.mapState { it?.isInternal ?: false }
    ) { settings, isInternalJbAccount ->
        if (!settings.internal.enabled) return@combineStates null

        // Several fields below read settings.internal directly, which is the same object as
        // internalSettings.
        val internalSettings = settings.internal
        // A var because a disallowed stored value is replaced before it reaches the view state.
        var feedSourceState = internalSettings.toolFeedSource
        // Fall back to production when the stored feed source isn't allowed for this account or build.
        val canSaveFeedSource = feedSourceState.takeIf {
            // The when is used as a value, so it must cover every ToolFeedSource; adding an enum
            // value means deciding here whether it is allowed. Example: STAGING is stored and the
            // account is not internal, so the check is false, takeIf yields null, and the result
            // is PRODUCTION.
            when (it) {
                ToolFeedSource.FILE, ToolFeedSource.URL -> Build.allowChangingFeedSource
                ToolFeedSource.STAGING -> isInternalJbAccount
                ToolFeedSource.PRODUCTION -> true
            }
        } ?: ToolFeedSource.PRODUCTION

        // Writes the corrected source back and schedules a refresh from inside the state
        // computation. The settings flow then emits again, and on that pass the stored and allowed
        // sources match, so this branch does not repeat. The local is overwritten so this emission
        // already shows the corrected value.
        if (canSaveFeedSource != feedSourceState) {
            onToolFeedSourceChange(canSaveFeedSource)
            feedSourceState = canSaveFeedSource
        }

        SettingsViewState.Internal(
            welcomeState = internalSettings.welcome,
            showHiddenToolsState = internalSettings.showHiddenTools,
            academyTabState = internalSettings.academyTab,
            mcpHubState = internalSettings.mcpHub,
            mcpStationConnect = internalSettings.mcpStationConnect,
            mcpKitchenSinkState = internalSettings.mcpKitchenSink,
            authServiceUrlState = internalSettings.authServiceUrl,
            browserIntegrationState = internalSettings.browserIntegration,
            statisticsState = settings.statistics.enabled,
            frameFreezeDetectState = settings.internal.frameFreezeDetectEnabled,
            additionalNetworkLatencyState = settings.internal.additionalNetworkLatency,
            showBandwidthUsageState = settings.internal.showBandwidthUsage,
            logTransportMetricsState = settings.internal.logTransportMetrics,
            multiWindowModeState = settings.internal.multiWindowMode,
            newEnvironmentFormBusyExtensionTimeState = internalSettings.newEnvironmentFormBusyExtensionTime,
            isInternalToolboxAccount = isInternalJbAccount,
            feedSourceState = feedSourceState,
            feedSourceFilePathState = if (Build.allowChangingFeedSource) internalSettings.toolFeedFilePath else null,
            feedSourceUrlState = if (Build.allowChangingFeedSource) internalSettings.toolFeedUrl else null,
            advancedIDEDirectoryManagementEnabledState = settings.internal.advancedIDEDirectoryManagementEnabled,
            enableLicenseUIState = settings.internal.enableLicenseUI,
            useModernClientConnectionFlowState = settings.internal.useModernClientConnectionFlow,
            useSymmetricalAnimatedBorderStyleState = settings.internal.useSymmetricalAnimatedBorderStyle,
            highlightRecompositionsState = settings.internal.highlightRecompositions,
            pluginsSourceState = (if (Build.allowChangingFeedSource) internalSettings.pluginsSource
            else null)?.let { source -> MarketplaceInstance.values.firstOrNull { it.moniker == internalSettings.pluginsSource } },
            enableJbidesRdIntegrationState = settings.internal.enableJbidesRdIntegration,
            detectToolsFreezes = settings.internal.detectToolsFreezes,
            useNextGenWidgetState = settings.internal.useNextGenWidget,
        )
    }

    /**
     * Only logs a usage-statistics event for expanding the internal section; settings are not
     * changed.
     */
    override fun onSectionExpand(eventGenerator: FusEnums.UIGenerator) {
        statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
            action = FusEnums.UIAction.EXPAND_SECTION
            generator = eventGenerator
            section = FusEnums.SelfSettingsSection.INTERNAL
        }
    }

    /**
     * Each setter hands updateInternalSettings a transform that copies the internal settings with
     * one field changed. The view state picks up the new value only when settingsManager.settings
     * emits, not from this call.
     */
    override fun onAnimatedBorderStyleChange(value: Boolean) {
        settingsManager.updateInternalSettings { copy(useSymmetricalAnimatedBorderStyle = value) }
    }

    override fun onHighlightRecompositionsChange(value: Boolean) {
        settingsManager.updateInternalSettings { copy(highlightRecompositions = value) }
    }

    override fun onAdditionalLatencyChange(value: Duration) {
        settingsManager.updateInternalSettings { copy(additionalNetworkLatency = value) }
    }

    override fun onWelcomeChange(value: Boolean) {
        settingsManager.updateInternalSettings { copy(welcome = value) }
    }

    override fun onBrowserIntegrationChange(value: Boolean) {
        settingsManager.updateInternalSettings { copy(browserIntegration = value) }
    }

    override fun onFrameFreezeDetectChange(value: Boolean) {
        settingsManager.updateInternalSettings {
            copy(frameFreezeDetectEnabled = value)
        }
    }

    override fun onShowHiddenToolsChange(value: Boolean) {
        settingsManager.updateInternalSettings { copy(showHiddenTools = value) }
    }

    override fun onAcademyTabChange(value: Boolean) {
        settingsManager.updateInternalSettings { copy(academyTab = value) }
    }

    override fun onMcpHubChange(value: Boolean) {
        settingsManager.updateInternalSettings { copy(mcpHub = value) }
    }

    /**
     * Unlike its neighbours this setting is an Int, and it is stored exactly as given.
     */
    override fun onMcpStationConnectChange(value: Int) {
        settingsManager.updateInternalSettings { copy(mcpStationConnect = value) }
    }

    override fun onMcpKitchenSinkChange(value: Boolean) {
        settingsManager.updateInternalSettings { copy(mcpKitchenSink = value) }
    }

    /**
     * A null value is stored as is.
     */
    override fun onAuthServiceUrlChange(value: String?) {
        settingsManager.updateInternalSettings { copy(authServiceUrl = value) }
    }

    override fun onShowBandwidthUsageChange(value: Boolean) {
        settingsManager.updateInternalSettings { copy(showBandwidthUsage = value) }
    }

    override fun onLogTransportMetricsChange(value: Boolean) {
        settingsManager.updateInternalSettings { copy(logTransportMetrics = value) }
    }

    override fun onMultiWindowModeChange(value: Boolean) {
        settingsManager.updateInternalSettings { copy(multiWindowMode = value) }
    }

    override fun onAdvancedIDEDirectoryManagementChange(value: Boolean) {
        settingsManager.updateInternalSettings { copy(advancedIDEDirectoryManagementEnabled = value) }
    }

    override fun onEnableLicenseUIChange(value: Boolean) {
        settingsManager.updateInternalSettings { copy(enableLicenseUI = value) }
    }

    override fun onUseModernClientConnectionFlowChange(value: Boolean) {
        settingsManager.updateInternalSettings { copy(useModernClientConnectionFlow = value) }
    }

    /**
     * Also called by the state computation when it falls back to production. The settings update
     * happens before the refresh is launched, and the refresh runs asynchronously, so this returns
     * without waiting for it.
     */
    override fun onToolFeedSourceChange(value: ToolFeedSource) {
        settingsManager.updateInternalSettings { copy(toolFeedSource = value) }
        launch { applicationsRefresher.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST(null)) }
    }

    /**
     * Changing the feed file path triggers a refresh even if the current feed source is not FILE.
     */
    override fun onToolFeedPathChange(value: String) {
        settingsManager.updateInternalSettings { copy(toolFeedFilePath = value) }
        launch { applicationsRefresher.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST(null)) }
    }

    /**
     * As with the path, a refresh is scheduled whatever the current feed source is.
     */
    override fun onToolFeedUrlChange(value: String) {
        settingsManager.updateInternalSettings { copy(toolFeedUrl = value) }
        launch { applicationsRefresher.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST(null)) }
    }

    /**
     * Only the moniker string is stored; the state reads it back by matching monikers, so an
     * instance is identified by its moniker alone.
     */
    override fun onPluginsSourceChange(value: MarketplaceInstance) {
        settingsManager.updateInternalSettings { copy(pluginsSource = value.moniker) }
        launch { applicationsRefresher.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST(null)) }
    }

    /**
     * Runs on the injected scope, so a failure or cancellation there is handled by that scope, not
     * by the caller.
     */
    override fun showUnsentStatistics() {
        launch { statisticsManager.openEventLog() }
    }

    /**
     * The snackbar is shown only after the forced dump returns; if the dump throws, no snackbar
     * appears.
     */
    override fun forceSubmitStatistics() {
        launch {
            statisticsManager.forcedDumpJBAnalytics()
            snackbarManager.showSnackbar(snackbarManager.statisticsWasSent())
        }
    }

    /**
     * The Duration is stored without range checks.
     */
    override fun onNewEnvironmentFormBusyExtensionTimeChange(value: Duration) {
        settingsManager.updateInternalSettings { copy(newEnvironmentFormBusyExtensionTime = value) }
    }

    override fun onEnableJbidesRdIntegration(value: Boolean) {
        settingsManager.updateInternalSettings { copy(enableJbidesRdIntegration = value) }
    }

    override fun onDetectToolsFreezesChange(value: Boolean) {
        settingsManager.updateInternalSettings { copy(detectToolsFreezes = value) }
    }

    override fun onUseNextGenWidgetChange(value: Boolean) {
        settingsManager.updateInternalSettings { copy(useNextGenWidget = value) }
    }

    /**
     * Shadows the kotlinx launch extension inside this class so every callback starts on the
     * injected scope. The block is passed by name because the context and start parameters come
     * first and keep their defaults.
     */
    private fun launch(block: suspend CoroutineScope.() -> Unit) {
        coroutineScope.launch(block = block)
    }
}
