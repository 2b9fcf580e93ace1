/*
 * Exposes the internal settings section as a nullable view state and writes every edit in that
 * section back to the settings store. The state combines two flows: the persisted settings, and
 * whether the active jba account is internal. It is null whenever internal settings are disabled.
 * Each change handler replaces one field in a copy of the current settings. The handlers that
 * change where tools or plugins come from also schedule an application list refresh on the
 * injected coroutine scope. Reading the state can itself write settings back when the stored feed
 * source is not permitted.
 */
package com.jetbrains.toolbox.viewmodel.settings.local

import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.Build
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
import com.jetbrains.toolbox.platform.plugins.MarketplaceInstance
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.ToolFeedSource
import com.jetbrains.toolbox.settings.updateInternalSettings
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The accountManager parameter is only read while the state flow is built, so it is not kept as a
 * property.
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
     * The state is recomputed whenever either source flow emits. It yields null as soon as
     * internal settings are switched off, so none of the other fields are mapped in that case.
     */
    override val state: StateFlow<SettingsViewState.Internal?> = combineStates(
        settingsManager.settings,
        accountManager.jba.activeAccount.mapState { it?.isInternal == true },
    ) { settings, internalAccount ->
        if (!settings.internal.enabled) return@combineStates null

        settings.internal.let { internal ->
            // Sources that are not allowed for this build or account fall back to production
            val sanitizedSource = when (internal.toolFeedSource) {
                ToolFeedSource.PRODUCTION -> ToolFeedSource.PRODUCTION
                // Staging is allowed purely on the account check and ignores the build flag.
                ToolFeedSource.STAGING -> ToolFeedSource.STAGING.takeIf { internalAccount }
                // FILE and URL are allowed purely on the build flag and ignore the account.
                ToolFeedSource.FILE,
                ToolFeedSource.URL -> internal.toolFeedSource.takeIf { Build.allowChangingFeedSource }
            } ?: ToolFeedSource.PRODUCTION.also { sanitizedSource ->
                if (sanitizedSource != internal.toolFeedSource)
                    // This persists the fallback and triggers a refresh from inside the state
                    // mapping. The resulting settings emission then stores PRODUCTION, which maps
                    // straight through, so the write happens once rather than on every
                    // recomputation.
                    onToolFeedSourceChange(sanitizedSource)
            }

            // When the build disallows changing the feed source, the feed path, feed URL and
            // plugins source are all reported as null. The stored values are left in place. The
            // stored plugins moniker is matched against MarketplaceInstance.values, so an unknown
            // moniker also shows as null.
            SettingsViewState.Internal(
                welcome = internal.welcome,
                showHiddenTools = internal.showHiddenTools,
                academyTab = internal.academyTab,
                mcpHub = internal.mcpHub,
                mcpStationConnect = internal.mcpStationConnect,
                mcpKitchenSink = internal.mcpKitchenSink,
                authServiceUrl = internal.authServiceUrl,
                browserIntegration = internal.browserIntegration,
                isStatisticsEnabled = settings.statistics.enabled,
                frameFreezeDetectEnabled = internal.frameFreezeDetectEnabled,
                additionalLatency = internal.additionalNetworkLatency,
                showBandwidthUsage = internal.showBandwidthUsage,
                logTransportMetrics = internal.logTransportMetrics,
                newUI = settings.ui.newUI,
                newEnvironmentFormBusyExtensionTime = internal.newEnvironmentFormBusyExtensionTime,
                stagingAsFeedSourceAllowed = internalAccount,
                toolFeedSource = sanitizedSource,
                toolFeedPath = if (Build.allowChangingFeedSource) internal.toolFeedFilePath else null,
                toolFeedUrl = if (Build.allowChangingFeedSource) internal.toolFeedUrl else null,
                advancedIDEDirectoryManagementEnabled = internal.advancedIDEDirectoryManagementEnabled,
                enableLicenseUI = internal.enableLicenseUI,
                useModernClientConnectionFlow = internal.useModernClientConnectionFlow,
                useSymmetricalAnimatedBorderStyle = internal.useSymmetricalAnimatedBorderStyle,
                highlightRecompositions = internal.highlightRecompositions,
                pluginsSource = if (Build.allowChangingFeedSource) internal.pluginsSource?.let { _ ->
                    MarketplaceInstance.values.firstOrNull { it.moniker == internal.pluginsSource }
                } else null,
                enableJbidesRdIntegration = internal.enableJbidesRdIntegration,
                detectToolsFreezes = internal.detectToolsFreezes,
            )
        }
    }

    /**
     * Records a usage counter event for expanding this section, tagged with the section INTERNAL
     * and the caller's generator. Settings are not touched.
     */
    override fun onSectionExpand(eventGenerator: FusEnums.UIGenerator) {
        statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
            action = FusEnums.UIAction.EXPAND_SECTION
            generator = eventGenerator
            section = FusEnums.SelfSettingsSection.INTERNAL
        }
    }

    /**
     * Like most handlers below, this rewrites a single field through updateInternalSettings. Every
     * other internal field keeps its current value from the copied settings.
     */
    override fun onAnimatedBorderStyleChange(value: Boolean) {
        settingsManager.updateInternalSettings { it.copy(useSymmetricalAnimatedBorderStyle = value) }
    }

    override fun onHighlightRecompositionsChange(value: Boolean) {
        settingsManager.updateInternalSettings { it.copy(highlightRecompositions = value) }
    }

    override fun onAdditionalLatencyChange(value: Duration) {
        settingsManager.updateInternalSettings { it.copy(additionalNetworkLatency = value) }
    }

    override fun onWelcomeChange(value: Boolean) {
        settingsManager.updateInternalSettings { it.copy(welcome = value) }
    }

    override fun onBrowserIntegrationChange(value: Boolean) {
        settingsManager.updateInternalSettings { it.copy(browserIntegration = value) }
    }

    override fun onFrameFreezeDetectChange(value: Boolean) {
        settingsManager.updateInternalSettings { it.copy(frameFreezeDetectEnabled = value) }
    }

    override fun onShowHiddenToolsChange(value: Boolean) {
        settingsManager.updateInternalSettings { it.copy(showHiddenTools = value) }
    }

    override fun onAcademyTabChange(value: Boolean) {
        settingsManager.updateInternalSettings { it.copy(academyTab = value) }
    }

    override fun onMcpHubChange(value: Boolean) {
        settingsManager.updateInternalSettings { it.copy(mcpHub = value) }
    }

    /**
     * Unlike the neighbouring toggles, this field holds an Int. The value is stored as given,
     * without any range check here.
     */
    override fun onMcpStationConnectChange(value: Int) {
        settingsManager.updateInternalSettings { it.copy(mcpStationConnect = value) }
    }

    override fun onMcpKitchenSinkChange(value: Boolean) {
        settingsManager.updateInternalSettings { it.copy(mcpKitchenSink = value) }
    }

    override fun onAuthServiceUrlChange(value: String?) {
        settingsManager.updateInternalSettings { it.copy(authServiceUrl = value) }
    }

    override fun onShowBandwidthUsageChange(value: Boolean) {
        settingsManager.updateInternalSettings { it.copy(showBandwidthUsage = value) }
    }

    override fun onLogTransportMetricsChange(value: Boolean) {
        settingsManager.updateInternalSettings { it.copy(logTransportMetrics = value) }
    }

    override fun onAdvancedIDEDirectoryManagementChange(value: Boolean) {
        settingsManager.updateInternalSettings { it.copy(advancedIDEDirectoryManagementEnabled = value) }
    }

    override fun onEnableLicenseUIChange(value: Boolean) {
        settingsManager.updateInternalSettings { it.copy(enableLicenseUI = value) }
    }

    override fun onUseModernClientConnectionFlowChange(value: Boolean) {
        settingsManager.updateInternalSettings { it.copy(useModernClientConnectionFlow = value) }
    }

    /**
     * Also called from the state mapping when a disallowed source is replaced, so a fallback
     * causes a refresh just as a user choice does.
     */
    override fun onToolFeedSourceChange(value: ToolFeedSource) {
        settingsManager.updateInternalSettings { it.copy(toolFeedSource = value) }

        // The refresh is scheduled in a coroutine. The settings write above happens first and
        // synchronously, and this call does not wait for the refresh.
        launch {
            applicationsRefresher.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST(null))
        }
    }

    /**
     * Stores the file path even if the current source is not FILE. A refresh is still scheduled.
     */
    override fun onToolFeedPathChange(value: String) {
        settingsManager.updateInternalSettings { it.copy(toolFeedFilePath = value) }

        launch {
            applicationsRefresher.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST(null))
        }
    }

    /**
     * Stores the URL even if the current source is not URL. A refresh is still scheduled.
     */
    override fun onToolFeedUrlChange(value: String) {
        settingsManager.updateInternalSettings { it.copy(toolFeedUrl = value) }

        launch {
            applicationsRefresher.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST(null))
        }
    }

    /**
     * Only the moniker is persisted. The state maps it back to an instance by matching monikers.
     */
    override fun onPluginsSourceChange(value: MarketplaceInstance) {
        settingsManager.updateInternalSettings { it.copy(pluginsSource = value.moniker) }

        launch {
            applicationsRefresher.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST(null))
        }
    }

    /**
     * Runs in the coroutine scope, so this method returns before the event log is opened.
     */
    override fun showUnsentStatistics() {
        launch {
            statisticsManager.openEventLog()
        }
    }

    /**
     * Both calls run in the same coroutine. The snackbar is shown only after the dump call has
     * returned, and it is skipped if that call throws.
     */
    override fun forceSubmitStatistics() {
        launch {
            statisticsManager.forcedDumpJBAnalytics()

            // The snackbar content comes from the snackbar manager itself and is passed back into
            // it for display.
            snackbarManager.showSnackbar(snackbarManager.statisticsWasSent())
        }
    }

    /**
     * Takes a Duration, which is stored unchanged. The state reads it back into
     * newEnvironmentFormBusyExtensionTime.
     */
    override fun onNewEnvironmentFormBusyExtensionTimeChange(value: Duration) {
        settingsManager.updateInternalSettings { it.copy(newEnvironmentFormBusyExtensionTime = value) }
    }

    override fun onEnableJbidesRdIntegration(value: Boolean) {
        settingsManager.updateInternalSettings { it.copy(enableJbidesRdIntegration = value) }
    }

    override fun onDetectToolsFreezesChange(value: Boolean) {
        settingsManager.updateInternalSettings { it.copy(detectToolsFreezes = value) }
    }

    /**
     * This flag lives in the ui settings rather than the internal ones, so it uses updateSettings
     * and copies only the nested ui object.
     */
    override fun onNewUIChange(value: Boolean) {
        settingsManager.updateSettings { it.copy(ui = it.ui.copy(newUI = value)) }
    }

    /**
     * This private helper shadows the coroutine launch extension inside the class. Every launch
     * call here therefore runs on the injected scope, whose lifetime decides when pending work is
     * cancelled.
     */
    private fun launch(block: suspend CoroutineScope.() -> Unit) {
        coroutineScope.launch(block = block)
    }
}
