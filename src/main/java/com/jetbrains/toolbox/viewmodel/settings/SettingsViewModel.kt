/*
 * Defines the contract a settings screen binds to: one top-level view model with a StateFlow of
 * SettingsViewState, plus one nested interface per settings section. Each section pairs its own
 * state flow, which the UI reads, with on…Change or on…Click callbacks that the UI calls when the
 * user edits a value. Values therefore flow out through state, and edits flow back in through
 * method calls. Sections typed as nullable on SettingsViewModel may be absent, while tools, proxy
 * and advanced are always present. onTabSwitch and the onSectionExpand callbacks also take a
 * UIGenerator, the input source that the About implementation records in usage statistics.
 */
package com.jetbrains.toolbox.viewmodel.settings

import com.jetbrains.toolbox.openssh.SshExecutable
import com.jetbrains.app.network.PortRange
import com.jetbrains.toolbox.accounts.GoogleAccountProvider
import com.jetbrains.toolbox.desktop.hotkeys.Hotkey
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.fus.FusEnums.UITab
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.i18n.UIRegion
import com.jetbrains.toolbox.interop.TerminalLaunchTarget
import com.jetbrains.toolbox.platform.plugins.MarketplaceInstance
import com.jetbrains.toolbox.settings.BackgroundEffects
import com.jetbrains.toolbox.settings.GraphicsApi
import com.jetbrains.toolbox.settings.HttpLoggingVerbosity
import com.jetbrains.toolbox.settings.Theme
import com.jetbrains.toolbox.settings.ToolFeedSource
import kotlin.time.Duration
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import org.tinylog.Level

interface SettingsViewModel {
    /**
     * Whole-screen state; each section below also exposes its own narrower state flow.
     */
    val state: StateFlow<SettingsViewState>
    val about: About?
    val accounts: Accounts?
    val appearance: Appearance?
    val tools: Tools
    val terminal: Terminal?
    val proxy: Proxy
    val plugins: Plugins?
    val advanced: Advanced
    val internal: Internal?

    fun onTabSwitch(tab: UITab, generator: UIGenerator)
    /**
     * About also declares this action, so it is offered both at the top level and in the About
     * section.
     */
    fun onShowLogFilesClick()

    interface Tools {
        // The Tools section is never null, but its state may be, so the UI must handle a missing
        // state separately from a missing section.
        val state: StateFlow<SettingsViewState.Tools?>

        fun navigateToLeftoverIDEDirectories()
        fun navigateToFrontendToolsCleanup()

        fun onSectionExpand(generator: UIGenerator)
        fun onUpdateAllAutomaticallyChange(value: Boolean)
        fun onLimitUpdateParallelismChange(value: Boolean)
        // Paired with onLimitUpdateParallelismChange: that one switches the limit on or off, and
        // this one sets its value.
        fun onUpdateParallelismLimitChange(limit: Int)
        fun onCreateStartMenuShortcutsChange(value: Boolean)
        fun onCreateFileAssociationChange(value: Boolean)
        fun onGenerateShellScriptsChange(value: Boolean)
        fun onInstantRollbackChange(value: Boolean)
        // Unlike the boolean setters, this and onShellLaunchersLocationChange return a String to
        // the caller.
        fun onInstallLocationChange(location: String): String
        fun onShellLaunchersLocationChange(location: String): String
        // Suspending and returning a nullable String, so it must be called from a coroutine and
        // its result checked for null.
        suspend fun validateInstallLocation(location: String): String?
        suspend fun validateShellScriptsLocation(location: String): String?
        fun cleanBackups()
        fun cleanDownloadCache()
        fun onDiskUsageNotificationsEnabledChange(value: Boolean)
        // The threshold is a Long, so values beyond the Int range are accepted.
        fun onDiskUsageNotificationThresholdChange(value: Long)
    }

    interface Appearance {
        val state: StateFlow<SettingsViewState.Appearance>

        fun onLanguageChange(language: UILanguage)
        fun onRegionChange(region: UIRegion)
        fun onThemeChange(theme: Theme)
        fun onBackgroundEffectsChange(effects: BackgroundEffects)
        fun onAutostartChange(value: Boolean)
        fun onStartMenuShortcutChange(value: Boolean)
        fun onUpdateAppAutomaticallyChange(value: Boolean)
        fun onAnonymousStatisticsChange(value: Boolean)
        /**
         * Nullable, so a null hotkey can be passed as well as a set one.
         */
        fun onHotkeyValueChanged(hotkey: Hotkey?)
        fun onScaleChange(scale: Float)
    }

    interface About {
        /**
         * A plain value rather than a flow: it is fixed once the section is built, and there are
         * no changes to observe.
         */
        val state: AppVersionState

        fun onLinkClick(link: String)
        fun onReportIssueClick(description: String)
        fun onShowLogFilesClick()
        /**
         * Returns the Job doing the collection, so a caller can wait for it or cancel it.
         */
        fun onCollectLogFilesClick(): Job
        fun onThirdPartyLinkClick()
    }

    interface Accounts {
        val state: StateFlow<SettingsViewState.Accounts>
        /**
         * A SharedFlow of Unit carries only the fact that an automatic login happened, with no
         * payload and no current value to read.
         */
        val loggedInAutomatically: SharedFlow<Unit>
        /**
         * The URL inside the flow is nullable, so collectors must handle it being missing.
         */
        val jbaSignUpUrl: StateFlow<String?>

        fun leaveEnterprise()
        fun login()
        fun logout()

        fun cancelLogin()

        fun startTroubleshooting()

        fun endTroubleshooting()

        val googleAccountProvider: GoogleAccountProvider
    }

    interface AboutEnvironment {
        /**
         * The state may be null, so consumers must handle its absence.
         */
        val state: StateFlow<AboutEnvironmentState?>
    }

    interface Terminal {
        // Null until the first discovery of terminal applications ends, and while nothing can be
        // chosen: the section is then hidden.
        val state: StateFlow<SettingsViewState.Terminal?>

        fun onTargetChange(target: TerminalLaunchTarget)
        fun refresh()
    }

    interface Proxy {
        val state: StateFlow<SettingsViewState.Proxy?>

        fun onSectionExpand(generator: UIGenerator)
        fun onProxyTypeChange(type: SettingsViewState.Proxy.Type)
        fun onConfigurationUrlChange(url: String)
        fun onHostChange(host: String)
        /**
         * Takes the port as raw text rather than a number, so any parsing is left to the
         * implementation.
         */
        fun onPortChange(port: String)
        fun onUsernameChange(username: String)
        fun onPasswordChange(password: String)
        fun openSystemProxySettings()
        fun loadPasswordOnce()

        /**
         * Generic over the block's result, but it returns T?, so callers must handle null even
         * when the block itself never returns null.
         */
        suspend fun <T> testConnection(block: suspend () -> T): T?

        interface Transactional : Proxy {
            // Calling save() with no argument is the same as calling save(true).
            fun save(value: Boolean = true)
            fun reset()
        }
    }

    interface Plugins {
        val state: StateFlow<SettingsViewState.Plugins?>

        fun onAutoUpdaterChange(value: Boolean)
    }

    interface Advanced {
        val state: StateFlow<SettingsViewState.Advanced?>

        fun onSectionExpand(generator: UIGenerator)
        fun onShowInstalledBuildChange(value: Boolean)
        fun onAllowPatchesChange(value: Boolean)
        fun onSubmitExceptionsAutomaticallyChange(value: Boolean)
        fun onAdditionalHeaderNameChange(name: String)
        fun onAdditionalHeaderValueChange(value: String)
        fun onGraphicsApiChange(api: GraphicsApi)
        fun onLoggingLevelChange(level: Level)
        fun onHttpLoggingVerbosityChange(verbosity: HttpLoggingVerbosity)
        /**
         * Nullable, so the selection can be cleared as well as set.
         */
        fun onSshExecutableChange(executable: SshExecutable?)
        /**
         * Returns a Boolean to the caller, unlike the other setters in this section.
         */
        fun onCustomSshExecutablePathChange(path: String): Boolean
        fun onSshDynamicPortForwardingRangeChange(range: PortRange)
        fun onDaemonHealthReportingChange(value: Boolean)
        fun onUseDaemonSshClientChange(value: Boolean)
        fun loadAdditionalHeaderOnce()

        companion object {
            // Ordered from OFF to TRACE, least to most verbose. It is held in the companion so a
            // picker can read SettingsViewModel.Advanced.availableLoggingLevels without an
            // instance.
            val availableLoggingLevels = listOf(Level.OFF, Level.ERROR, Level.WARN, Level.INFO, Level.DEBUG, Level.TRACE)
            // A fixed set of three verbosity choices offered to the UI, in the order listed.
            val availableHttpLoggingVerbosity = listOf(
                HttpLoggingVerbosity.None,
                HttpLoggingVerbosity.Basic,
                HttpLoggingVerbosity.Headers
            )
        }
    }

    interface Internal {
        val state: StateFlow<SettingsViewState.Internal?>

        fun onToolFeedSourceChange(source: ToolFeedSource)
        fun onToolFeedPathChange(path: String)
        fun onToolFeedUrlChange(url: String)
        fun onPluginsSourceChange(source: MarketplaceInstance)
        fun onSectionExpand(generator: UIGenerator)

        fun onAnimatedBorderStyleChange(value: Boolean)
        fun onHighlightRecompositionsChange(value: Boolean)
        fun onWelcomeChange(value: Boolean)
        fun onShowHiddenToolsChange(value: Boolean)
        fun onAcademyTabChange(value: Boolean)

        fun onMcpHubChange(value: Boolean)
        /**
         * Takes an Int, unlike the boolean toggles around it.
         */
        fun onMcpStationConnectChange(value: Int)
        fun onMcpKitchenSinkChange(value: Boolean)

        /**
         * Nullable, so the URL can be cleared by passing null.
         */
        fun onAuthServiceUrlChange(url: String?)

        fun onBrowserIntegrationChange(value: Boolean)

        fun onShowBandwidthUsageChange(value: Boolean)
        fun onLogTransportMetricsChange(value: Boolean)
        fun onAdvancedIDEDirectoryManagementChange(value: Boolean)
        fun onEnableLicenseUIChange(value: Boolean)
        fun onUseModernClientConnectionFlowChange(value: Boolean)
        fun onFrameFreezeDetectChange(value: Boolean)
        /**
         * Takes a kotlin.time.Duration, so the unit travels with the value.
         */
        fun onAdditionalLatencyChange(value: Duration)
        fun showUnsentStatistics()
        fun forceSubmitStatistics()

        fun onNewEnvironmentFormBusyExtensionTimeChange(value: Duration)
        fun onEnableJbidesRdIntegration(value: Boolean)
        fun onDetectToolsFreezesChange(value: Boolean)
        fun onNewUIChange(value: Boolean)
    }
}
