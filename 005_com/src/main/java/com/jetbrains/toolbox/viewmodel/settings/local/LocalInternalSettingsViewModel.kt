/*
 * Exposes the internal-only settings as one view state and writes user changes back through the
 * settings manager. The state is rebuilt from the stored settings together with whether the active
 * JBA account is internal, and it is null while internal settings are disabled. Each change
 * handler replaces a single field through updateInternalSettings. Feed and plugin source changes
 * also start an applications list refresh. Slow or deliberately failing actions run as coroutines
 * in the injected scope through the private launch helper.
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
import com.jetbrains.toolbox.platform.plugins.MarketplaceInstance
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.ToolFeedSource
import com.jetbrains.toolbox.settings.isStationMode
import com.jetbrains.toolbox.settings.updateInternalSettings
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * accountManager is not stored as a property because it is only read once, when the state flow is
 * built.
 */
internal class LocalInternalSettingsViewModel(
    private val settingsManager: SettingsManager,
    private val applicationsRefresher: ApplicationsRefresher,
    private val statisticsManager: StatisticsManager,
    private val snackbarManager: SnackbarManager,
    accountManager: AccountManager,
    private val coroutineScope: CoroutineScope,
) : SettingsViewModel.Internal {
    /**
     * Recomputed whenever either the settings or the active account changes. The mapped flag
     * treats a missing account as not internal.
     */
    override val state = combineStates(
        flow1 = settingsManager.settings,
        flow2 = accountManager.jba.activeAccount.mapState { jba -> jba?.isInternal ?: false },
    ) { settings, isInternalJbAccount ->
        if (!settings.internal.enabled) {
            // Returning early skips the feed source correction below, so a disallowed stored
            // source stays untouched while internal settings are off.
            return@combineStates null
        }

        // Only used to decide whether aiChatHotkey is exposed.
        val stationModeEnabled = settings.internal.isStationMode()

        // Fall back to production when the stored feed source is not allowed for this account or build
        val actualFeedSource = when (settings.internal.toolFeedSource) {
            // STAGING survives only for an internal account. Otherwise the branch yields null,
            // which the elvis at the end of the when turns into PRODUCTION. For example, stored
            // STAGING with a non-internal account gives PRODUCTION.
            ToolFeedSource.STAGING -> if (isInternalJbAccount) {
                ToolFeedSource.STAGING
            } else {
                null
            }

            ToolFeedSource.PRODUCTION -> ToolFeedSource.PRODUCTION
            // FILE and URL are kept only when the build allows changing the feed source. Otherwise
            // they fall back to PRODUCTION through the same null path.
            ToolFeedSource.FILE, ToolFeedSource.URL -> if (Build.allowChangingFeedSource) {
                settings.internal.toolFeedSource
            } else {
                null
            }
        } ?: ToolFeedSource.PRODUCTION

        // This is a write made from inside the state computation. It persists the corrected source
        // and schedules a refresh. The next settings emission then stores PRODUCTION, which maps
        // to itself, so the write does not repeat. Because the stored value is overwritten, an
        // account that later becomes internal does not get STAGING back.
        if (actualFeedSource != settings.internal.toolFeedSource) {
            onToolFeedSourceChange(actualFeedSource)
        }

        SettingsViewState.Internal(
            welcome = settings.internal.welcome,
            showHiddenTools = settings.internal.showHiddenTools,
            gateway = settings.internal.gateway,
            gatewayDevcontainersIntegration = settings.internal.enableDevcontainersIntegration,
            aiChat = settings.internal.showAiChat,
            mcpHub = settings.internal.mcpHub,
            browserIntegration = settings.internal.browserIntegration,
            statisticsEnabled = settings.statistics.enabled,
            frameFreezeDetectEnabled = settings.internal.frameFreezeDetectEnabled,
            additionalLatency = settings.internal.additionalNetworkLatency,
            showBandwidthUsage = settings.internal.showBandwidthUsage,
            logTransportMetrics = settings.internal.logTransportMetrics,
            multiWindowMode = settings.internal.multiWindowMode,
            aiChatHotkey = if (stationModeEnabled) {
                // The stored hotkey is shown only in station mode. Otherwise the view gets null,
                // even though a value may still be stored.
                settings.internal.aiChatHotkey
            } else {
                null
            },
            newEnvironmentFormBusyTime = settings.internal.newEnvironmentFormBusyExtensionTime,
            isInternal = isInternalJbAccount,
            feedSource = actualFeedSource,
            feedPath = settings.internal.toolFeedFilePath.takeIf { Build.allowChangingFeedSource },
            feedUrl = settings.internal.toolFeedUrl.takeIf { Build.allowChangingFeedSource },
            advancedIDEDirectoryManagementEnabled = settings.internal.advancedIDEDirectoryManagementEnabled,
            enableLicenseUI = settings.internal.enableLicenseUI,
            useModernClientConnectionFlow = settings.internal.useModernClientConnectionFlow,
            useSymmetricalAnimatedBorderStyle = settings.internal.useSymmetricalAnimatedBorderStyle,
            pluginsSource = if (Build.allowChangingFeedSource) {
                // The stored moniker is mapped back to a MarketplaceInstance. An unknown moniker
                // yields null, and so does a build that forbids changing sources.
                MarketplaceInstance.values.find { it.moniker == settings.internal.pluginsSource }
            } else {
                null
            },
            enableJbidesRdIntegration = settings.internal.enableJbidesRdIntegration,
            detectToolsFreezes = settings.internal.detectToolsFreezes,
            enableInstantUpdate = settings.internal.enableInstantUpdate,
        )
    }

    /**
     * Records a statistics event marking the INTERNAL section as expanded by the given generator.
     * It does not change any settings.
     */
    override fun onSectionExpand(eventGenerator: FusEnums.UIGenerator) {
        statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
            action = FusEnums.UIAction.EXPAND_SECTION
            generator = eventGenerator
            section = FusEnums.SelfSettingsSection.INTERNAL
        }
    }

    override fun onAnimatedBorderStyleChange(value: Boolean) {
        settingsManager.updateInternalSettings { it.copy(useSymmetricalAnimatedBorderStyle = value) }
    }

    /**
     * The duration is stored exactly as given, with no range check in this handler.
     */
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

    override fun onGatewayIntegrationChange(value: Boolean) {
        settingsManager.updateInternalSettings { it.copy(gateway = value) }
    }

    override fun onDevcontainersIntegrationChange(value: Boolean) {
        settingsManager.updateInternalSettings { it.copy(enableDevcontainersIntegration = value) }
    }

    override fun onAiChatChange(value: Boolean) {
        settingsManager.updateInternalSettings { it.copy(showAiChat = value) }
    }

    override fun onMcpHubChange(value: Boolean) {
        settingsManager.updateInternalSettings { it.copy(mcpHub = value) }
    }

    override fun onShowBandwidthUsageChange(value: Boolean) {
        settingsManager.updateInternalSettings { it.copy(showBandwidthUsage = value) }
    }

    override fun onLogTransportMetricsChange(value: Boolean) {
        settingsManager.updateInternalSettings { it.copy(logTransportMetrics = value) }
    }

    override fun onMultiWindowModeChange(value: Boolean) {
        settingsManager.updateInternalSettings { it.copy(multiWindowMode = value) }
    }

    override fun onAdvancedIDEDirectoryManagementChange(value: Boolean) {
        settingsManager.updateInternalSettings { it.copy(advancedIDEDirectoryManagementEnabled = value) }
    }

    override fun onEnableLicenseUIChange(value: Boolean) {
        settingsManager.updateInternalSettings { it.copy(enableLicenseUI = value) }
    }

    override fun onEnableInstantUpdate(value: Boolean) {
        settingsManager.updateInternalSettings { it.copy(enableInstantUpdate = value) }
    }

    override fun onUseModernClientConnectionFlowChange(value: Boolean) {
        settingsManager.updateInternalSettings { it.copy(useModernClientConnectionFlow = value) }
    }

    /**
     * The hotkey is saved whether or not station mode is on. The state hides it again when station
     * mode is off.
     */
    override fun onAiChatHotkeyChange(value: String) {
        settingsManager.updateInternalSettings { it.copy(aiChatHotkey = value) }
    }

    /**
     * Also called by the state computation when it corrects a disallowed source. The settings
     * update is issued before the refresh coroutine starts, and the method returns without waiting
     * for the refresh.
     */
    override fun onToolFeedSourceChange(value: ToolFeedSource) {
        settingsManager.updateInternalSettings { it.copy(toolFeedSource = value) }
        launch {
            applicationsRefresher.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST)
        }
    }

    /**
     * The refresh runs even if the current feed source is not FILE, so any path edit triggers a
     * reload.
     */
    override fun onToolFeedPathChange(value: String) {
        settingsManager.updateInternalSettings { it.copy(toolFeedFilePath = value) }
        launch {
            applicationsRefresher.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST)
        }
    }

    /**
     * As with the path, any URL edit schedules a refresh regardless of the selected source.
     */
    override fun onToolFeedUrlChange(value: String) {
        settingsManager.updateInternalSettings { it.copy(toolFeedUrl = value) }
        launch {
            applicationsRefresher.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST)
        }
    }

    /**
     * Only the moniker is persisted. The state looks the instance up again by that moniker, so the
     * moniker must stay unique among MarketplaceInstance values.
     */
    override fun onPluginsSourceChange(value: MarketplaceInstance) {
        settingsManager.updateInternalSettings { it.copy(pluginsSource = value.moniker) }
        launch {
            applicationsRefresher.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST)
        }
    }

    /**
     * The exception is raised inside a coroutine of coroutineScope, not in the caller. This method
     * returns normally, and the failure goes to that scope's handling.
     */
    override fun throwException() {
        launch {
            error("User requested exception")
        }
    }

    /**
     * Runs asynchronously so the caller is not blocked while the event log opens.
     */
    override fun showUnsentStatistics() {
        launch {
            statisticsManager.openEventLog()
        }
    }

    /**
     * The snackbar is shown only after forcedDumpJBAnalytics returns normally. If the dump throws,
     * the coroutine ends without showing it.
     */
    override fun forceSubmitStatistics() {
        launch {
            statisticsManager.forcedDumpJBAnalytics()

            snackbarManager.showSnackbar(
                snackbarManager.statisticsWasSent()
            )
        }
    }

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
     * Every coroutine started by this view model belongs to the injected scope, so cancelling that
     * scope also cancels pending refreshes and statistics actions.
     */
    private fun launch(block: suspend CoroutineScope.() -> Unit) {
        coroutineScope.launch(block = block)
    }
}
